package org.selnefen.compose.data.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.selnefen.compose.data.settings.SettingsRepository

/**
 * The delegate keeps one DataStore per process for this file name. The PIN lives in its own file,
 * separate from the settings.
 */
internal val Context.pinDataStore: DataStore<Preferences> by preferencesDataStore(name = "selnefen_pin")

/**
 * Coordinates PIN and biometric UNLOCK state for the app.
 *
 * Two seams:
 *  1. [LockState] — a [StateFlow] the UI collects to decide whether to render the app
 *     or a lock screen. Locked means "user must authenticate before any app UI is rendered".
 *  2. In-process background tracking — [onAppBackgrounded]/[onAppForegrounded]. If the
 *     total backgrounded time reaches the configured auto-lock timeout, we flip to
 *     [LockState.Locked].
 *
 * PIN storage is a salted hash persisted to a dedicated Preferences DataStore. A wipe of
 * the DataStore clears both the salt and the hash; the app then has no PIN.
 */
class SecurityManager(
    private val context: Context,
    private val settings: SettingsRepository,
) {

    sealed class LockState {
        object Unlocked : LockState()
        data class Locked(val reason: LockReason) : LockState()
    }

    enum class LockReason { ColdLaunch, BackgroundTimeout, Manual }

    // Starts locked so nothing renders before start() has read the settings.
    private val _lockState = MutableStateFlow<LockState>(LockState.Locked(LockReason.ColdLaunch))
    val lockState: StateFlow<LockState> = _lockState.asStateFlow()

    @Volatile private var backgroundedAt: Long? = null

    /**
     * True while an Intent launched from inside the app (e.g. share-sheet,
     * file picker for export) is in flight — meaning a background/foreground round-trip
     * is caused by that external activity covering us, not by the user actually leaving
     * the app. See [onAppForegrounded] for how the flag is consumed.
     */
    @Volatile private var externalActivityInFlight: Boolean = false

    /** Initialise state. */
    fun start() {
        val s = settings.snapshot()
        // If no lock is active, we never lock.
        if (!s.isLockActive) {
            _lockState.value = LockState.Unlocked
            return
        }
        // Lock active → on cold-launch, we lock.
        _lockState.value = LockState.Locked(LockReason.ColdLaunch)
    }

    /** Called when the app goes to the background. */
    fun onAppBackgrounded() {
        // A timestamp is recorded only while unlocked. Backgrounding while already locked leaves
        // it null, so the next foreground returns early and the state stays Locked.
        if (_lockState.value is LockState.Unlocked) {
            backgroundedAt = System.currentTimeMillis()
        }
    }

    /**
     * Called when launching an external activity (share-sheet, file picker, etc.)
     * from inside the app, before the app stops for it; a launch that fails must not leave
     * it set. The next [onAppForegrounded] after this call is treated as
     * a return-from-in-app-activity rather than user-leaving-the-app, so the elapsed
     * time is NOT counted as backgrounding.
     */
    fun beginExternalActivity() {
        externalActivityInFlight = true
    }

    /** Called when the app returns to the foreground. */
    fun onAppForegrounded() {
        val s = settings.snapshot()
        if (!s.isLockActive) {
            // Disabling the lock also releases any existing Locked state on return to the
            // foreground.
            _lockState.value = LockState.Unlocked
            // Clear stale flag — when no lock is active, the flag is meaningless anyway
            // and clearing it here keeps state machine simple.
            externalActivityInFlight = false
            return
        }
        // If we just came back from an in-app external activity (share-sheet, file
        // picker for export, …), treat the round-trip as in-process: clear
        // [backgroundedAt] and the flag, do NOT apply any timeout.
        if (externalActivityInFlight) {
            externalActivityInFlight = false
            backgroundedAt = null
            return
        }
        // Without a recorded timestamp there is nothing to time, so the current state is kept.
        val bgAt = backgroundedAt ?: return
        backgroundedAt = null
        val elapsed = System.currentTimeMillis() - bgAt
        // Inclusive comparison. With a 60000 ms timeout, backgrounding at 1000000 and returning at
        // 1060000 gives an elapsed time of exactly 60000, which locks. A clock set backwards gives
        // a negative elapsed time, which never locks.
        if (elapsed >= s.autoLockTimeout.millis) {
            _lockState.value = LockState.Locked(LockReason.BackgroundTimeout)
        }
    }

    /** Mark unlocked after a successful PIN or biometric authentication. */
    fun onUnlocked() {
        _lockState.value = LockState.Unlocked
        // Drops any pending background time so it can't be applied against a later foreground.
        backgroundedAt = null
    }

    /** True iff a PIN has been persisted (non-null hash + salt). */
    suspend fun hasPin(): Boolean {
        val prefs = context.pinDataStore.data.first()
        // Salt and hash are both required. If only one is stored, this reports no PIN and
        // verifyPin returns false.
        return prefs[KEY_PIN_HASH] != null && prefs[KEY_PIN_SALT] != null
    }

    /** Blocking variant of [hasPin]; blocks the calling thread until the read completes. */
    fun hasPinBlocking(): Boolean = runBlocking { hasPin() }

    /**
     * Hash the PIN with a fresh salt, persist salt and hash in the PIN DataStore,
     * and flip `pinEnabled = true` in the settings. The `pin` buffer is zeroed on success.
     */
    suspend fun setupPin(pin: CharArray) {
        // Throws IllegalStateException rather than overwriting an existing salt and hash.
        if (hasPin()) error("PIN already set — use changePin to rotate")
        val salt = PinHasher.newSalt()
        val hash = PinHasher.hash(pin, salt)
        context.pinDataStore.edit { prefs ->
            prefs[KEY_PIN_SALT] = PinHasher.encode(salt)
            prefs[KEY_PIN_HASH] = PinHasher.encode(hash)
        }
        // Runs only after the DataStore write has returned, so a failed write leaves the setting
        // unchanged.
        settings.setPinEnabled(true)
        pin.fill('0')
    }

    /**
     * Verify the old PIN, then write a new salt and hash pair. Both arrays are zeroed
     * on success.
     */
    suspend fun changePin(oldPin: CharArray, newPin: CharArray) {
        val ok = verifyPin(oldPin)
        // Throws IllegalStateException. newPin is left untouched and the stored pair is unchanged.
        if (!ok) error("Old PIN is incorrect")
        // Zero the old PIN now that we know it matched — no further use.
        oldPin.fill('0')
        val salt = PinHasher.newSalt()
        val hash = PinHasher.hash(newPin, salt)
        // Salt and hash are written in one edit, so the new pair replaces the old pair together.
        context.pinDataStore.edit { prefs ->
            prefs[KEY_PIN_SALT] = PinHasher.encode(salt)
            prefs[KEY_PIN_HASH] = PinHasher.encode(hash)
        }
        // Zero the new PIN after successful write.
        newPin.fill('0')
    }

    /** Returns true iff [pin] hashes to the stored hash. NEVER returns info on which case. */
    suspend fun verifyPin(pin: CharArray): Boolean {
        val prefs = context.pinDataStore.data.first()
        val saltB64 = prefs[KEY_PIN_SALT] ?: return false
        val hashB64 = prefs[KEY_PIN_HASH] ?: return false
        // A value that fails to decode counts as a mismatch rather than an exception reaching the
        // caller.
        val salt = runCatching { PinHasher.decode(saltB64) }.getOrNull() ?: return false
        val expected = runCatching { PinHasher.decode(hashB64) }.getOrNull() ?: return false
        val actual = PinHasher.hash(pin, salt)
        // The comparison takes the same time wherever the first differing byte is, so timing
        // doesn't reveal how much of the hash matched.
        val ok = PinHasher.constantTimeEquals(expected, actual)
        // Zero the PIN and the hash derived from it — both are sensitive.
        pin.fill('0')
        actual.fill(0)
        return ok
    }

    /** Wipe the PIN and turn the PIN setting off. */
    suspend fun clearPin() {
        context.pinDataStore.edit { prefs ->
            prefs.remove(KEY_PIN_SALT)
            prefs.remove(KEY_PIN_HASH)
        }
        // Runs only after both keys have been removed.
        settings.setPinEnabled(false)
    }

    /** True iff the device can authenticate with a biometric; false on any error. */
    fun isBiometricAvailable(): Boolean = runCatching {
        val mgr = BiometricManager.from(context)
        val canAuth = mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK,
        )
        // This check uses BIOMETRIC_WEAK alone. authenticateWithBiometric also accepts
        // DEVICE_CREDENTIAL.
        canAuth == BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)

    /**
     * Launch a BiometricPrompt against [activity]. Invokes [onResult] with true on success,
     * false on any error — biometric-unrelated causes (lockout, hardware error, user cancel)
     * collapse to false so the UI has a single fallback path (PIN keypad).
     */
    fun authenticateWithBiometric(activity: FragmentActivity, onResult: (success: Boolean) -> Unit) {
        val mgr = BiometricManager.from(activity)
        val canAuth = mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            onResult(false)
            return
        }
        // Callbacks, and therefore onResult, run on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onResult(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onResult(false)
                }
                override fun onAuthenticationFailed() {
                    // Non-fatal — the user can retry. We don't flip [onResult] to false here
                    // because BiometricPrompt itself drives the retry UI.
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Selnefen")
            .setSubtitle("Authenticate to access your notes")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        prompt.authenticate(info)
    }

    companion object {
        /**
         * These names are the persisted keys. Renaming them orphans any stored PIN, and hasPin
         * then reports false.
         */
        private val KEY_PIN_SALT = stringPreferencesKey("pin_salt_b64")
        private val KEY_PIN_HASH = stringPreferencesKey("pin_hash_b64")
    }
}
