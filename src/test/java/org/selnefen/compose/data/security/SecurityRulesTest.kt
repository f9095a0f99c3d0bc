/*
 * Tests two security pieces: the lock decision SecurityManager makes on returning to the
 * foreground, and the AES-GCM field cipher. The lock test turns on PIN security with an immediate
 * auto-lock timeout. It then takes one manager through three background and foreground cycles, and
 * only the last, plain cycle locks. The cipher test checks a round trip, a fresh blob per
 * encryption, and rejection of a changed blob.
 */
package org.selnefen.compose.data.security

import javax.crypto.AEADBadTagException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.selnefen.compose.AppTest
import org.selnefen.compose.data.security.SecurityManager.LockReason
import org.selnefen.compose.data.security.SecurityManager.LockState
import org.selnefen.compose.data.settings.AutoLockTimeout

class SecurityRulesTest : AppTest() {

    @Test
    fun foregroundSkipsTheTimeoutAfterAnExternalActivityOrAClockSetBack() {
        val settings = container.settingsRepository
        runBlocking {
            settings.setSecurityEnabled(true)
            settings.setPinEnabled(true)
            settings.setAutoLockTimeout(AutoLockTimeout.IMMEDIATELY)
        }
        // A separate manager from the container's one, so its lock state comes only from the calls
        // below.
        val manager = SecurityManager(app.activity.application, settings)
        manager.start()
        manager.onUnlocked()

        // A picker opened from the app covers it; coming back is no background time.
        manager.beginExternalActivity()
        manager.onAppBackgrounded()
        manager.onAppForegrounded()
        assertEquals(LockState.Unlocked, manager.lockState.value)

        // The clock went back a minute while away: a negative elapsed time never locks.
        manager.onAppBackgrounded()
        // Reflection sets the private backgroundedAt one minute ahead. Elapsed time on return is
        // then about -60 000 ms.
        SecurityManager::class.java.getDeclaredField("backgroundedAt").apply { isAccessible = true }
            .set(manager, System.currentTimeMillis() + 60_000)
        manager.onAppForegrounded()
        assertEquals(LockState.Unlocked, manager.lockState.value)

        // A plain round trip with the IMMEDIATELY timeout: an elapsed time of zero or more locks,
        // for the reason BackgroundTimeout.
        manager.onAppBackgrounded()
        manager.onAppForegrounded()
        assertEquals(LockState.Locked(LockReason.BackgroundTimeout), manager.lockState.value)
    }

    @Test
    fun tamperedCipherTextFailsToDecrypt() {
        val cipher = AesGcmFieldCipher(container.objectBoxKeyProvider)
        val blob = cipher.encryptString("Grocery list")
        assertEquals("Grocery list", cipher.decryptString(blob))
        // A fresh IV each time: the same text never gives the same blob.
        assertFalse(blob.contentEquals(cipher.encryptString("Grocery list")))

        // Flips the lowest bit of the last byte. GCM authentication has to reject a change of even
        // one bit.
        blob[blob.size - 1] = (blob.last().toInt() xor 1).toByte()
        assertThrows(AEADBadTagException::class.java) { cipher.decryptString(blob) }
    }
}
