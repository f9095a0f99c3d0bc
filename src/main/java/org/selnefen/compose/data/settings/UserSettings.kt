package org.selnefen.compose.data.settings

/**
 * User-facing preferences: the theme plus the security settings.
 *
 * `securityEnabled` is the master switch: the lock ([isLockActive]) and the database
 * encryption ([isEncryptionActive]) only apply while it is ON.
 *
 * `autoLockTimeout` is how long the app may stay in the background before it automatically
 * locks again (see [AutoLockTimeout]). `blockScreenshots` controls whether screen capture
 * is blocked.
 */
data class UserSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = true,
    /** Master switch for the security features. */
    val securityEnabled: Boolean = false,
    /** On-disk database encryption — opt-in, defaults OFF; only active together with [securityEnabled]. */
    val encryptionEnabled: Boolean = false,
    /** Lock at launch via the app's own PIN. */
    val pinEnabled: Boolean = false,
    /** Lock at launch via the device biometric; used only when the PIN lock is OFF ([isBiometricLockActive]). */
    val useBiometric: Boolean = false,
    val autoLockTimeout: AutoLockTimeout = AutoLockTimeout.FIVE_MINUTES,
    val blockScreenshots: Boolean = true,
) {
    /** The app should LOCK at launch: security is ON and a lock method is chosen. */
    val isLockActive: Boolean get() = securityEnabled && (pinEnabled || useBiometric)

    /** Cold launch locks through the device biometric path. */
    val isBiometricLockActive: Boolean get() = securityEnabled && useBiometric && !pinEnabled

    /** Cold launch requires the PIN path. */
    val isPinLockActive: Boolean get() = securityEnabled && pinEnabled

    /** The notes database must be encrypted: security and encryption are both ON. */
    val isEncryptionActive: Boolean get() = securityEnabled && encryptionEnabled
}
