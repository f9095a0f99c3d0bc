/*
 * Plain JUnit tests, run without the app harness, of three settings rules. The first is password
 * validation, which collects every rule that fails rather than stopping at the first. The second
 * is the lock and encryption flags UserSettings derives from its switches. The third is
 * AutoLockTimeout's lookup by minutes, with its fallback.
 */
package org.selnefen.compose.data.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.selnefen.compose.data.settings.PasswordPolicy.Failure

class SettingsRulesTest {

    @Test
    fun passwordPolicyReportsEveryFailure() {
        // "horse" has 5 characters with no digit and no special character, so three failures are
        // reported together.
        assertEquals(
            setOf(Failure.TOO_SHORT, Failure.MISSING_DIGIT, Failure.MISSING_SPECIAL),
            PasswordPolicy.validate("horse").failures,
        )
        // 3 + 30 = 33 characters gives only TOO_LONG, because the digit and the special character
        // are both present.
        assertEquals(setOf(Failure.TOO_LONG), PasswordPolicy.validate("a1!" + "x".repeat(30)).failures)
        // 3 + 9 = 12 characters is accepted.
        assertTrue(PasswordPolicy.validate("a1!" + "x".repeat(9)).isValid)
        // 3 + 29 = 32 characters is still accepted, so the valid length runs from 12 to 32.
        assertTrue(PasswordPolicy.validate("a1!" + "x".repeat(29)).isValid)
    }

    @Test
    fun derivedFlagsNeedTheMasterSwitchAndPinWinsOverBiometric() {
        // PIN and biometric are both on. Biometric lock is expected to be inactive because the PIN
        // takes precedence.
        val both = UserSettings(securityEnabled = true, pinEnabled = true, useBiometric = true, encryptionEnabled = true)
        assertEquals(
            listOf(true, true, false, true),
            listOf(both.isLockActive, both.isPinLockActive, both.isBiometricLockActive, both.isEncryptionActive),
        )
        val biometric = UserSettings(securityEnabled = true, useBiometric = true)
        assertEquals(listOf(true, false), listOf(biometric.isBiometricLockActive, biometric.isPinLockActive))
        // Turning only securityEnabled off clears all four derived flags, though the other
        // switches stay true.
        val off = both.copy(securityEnabled = false)
        assertEquals(
            listOf(false, false, false, false),
            listOf(off.isLockActive, off.isPinLockActive, off.isBiometricLockActive, off.isEncryptionActive),
        )
    }

    @Test
    fun autoLockTimeoutFallsBackToFiveMinutes() {
        // 10 and -1 match no listed timeout and fall back to FIVE_MINUTES. 0 maps to IMMEDIATELY,
        // and millis is minutes × 60 000, so 60 gives 3 600 000.
        assertEquals(AutoLockTimeout.FIVE_MINUTES, AutoLockTimeout.fromMinutes(10))
        assertEquals(AutoLockTimeout.FIVE_MINUTES, AutoLockTimeout.fromMinutes(-1))
        assertEquals(AutoLockTimeout.IMMEDIATELY, AutoLockTimeout.fromMinutes(0))
        assertEquals(3_600_000L, AutoLockTimeout.fromMinutes(60).millis)
    }
}
