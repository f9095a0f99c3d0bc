/*
 * Stores user settings as key-value pairs in a single Preferences DataStore file and turns them
 * into UserSettings. Callers either collect userSettingsFlow to follow changes or call snapshot
 * for a one-off read, and both go through toUserSettings, which fills in defaults for missing
 * keys. Each suspend setter edits exactly one key, and the flow emits a fresh UserSettings after
 * that edit is written.
 */
package org.selnefen.compose.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The user settings' own DataStore file. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "selnefen_settings")

/**
 * Persists user settings in a Preferences DataStore.
 */
class SettingsRepository(private val context: Context) {

    // These key names are what is on disk, so renaming one makes earlier stored values unreadable
    // and the default applies instead.
    companion object {
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        private val KEY_SECURITY_ENABLED = booleanPreferencesKey("security_enabled")
        private val KEY_ENCRYPTION_ENABLED = booleanPreferencesKey("encryption_enabled")
        private val KEY_PIN_ENABLED = booleanPreferencesKey("pin_enabled")
        private val KEY_USE_BIOMETRIC = booleanPreferencesKey("use_biometric")
        private val KEY_AUTO_LOCK_TIMEOUT = intPreferencesKey("auto_lock_timeout_minutes")
        private val KEY_BLOCK_SCREENSHOTS = booleanPreferencesKey("block_screenshots")
    }

    // Every emission maps the whole Preferences object, so a change to any key produces a complete
    // new UserSettings.
    val userSettingsFlow: Flow<UserSettings> =
        context.dataStore.data.map { it.toUserSettings() }

    /** Blocking snapshot of the current settings. */
    fun snapshot(): UserSettings = runBlocking {
        // runBlocking holds the calling thread until DataStore yields its first value, which may
        // include reading the file from disk.
        context.dataStore.data.first().toUserSettings()
    }

    // The enum name is stored as text and parsed back with valueOf in toUserSettings.
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { it[KEY_THEME_MODE] = mode.name }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.dataStore.edit { it[KEY_DYNAMIC_COLOR] = enabled }
    }

    suspend fun setSecurityEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_SECURITY_ENABLED] = enabled }
    }

    suspend fun setEncryptionEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_ENCRYPTION_ENABLED] = enabled }
    }

    suspend fun setPinEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_PIN_ENABLED] = enabled }
    }

    suspend fun setUseBiometric(enabled: Boolean) {
        context.dataStore.edit { it[KEY_USE_BIOMETRIC] = enabled }
    }

    suspend fun setAutoLockTimeout(timeout: AutoLockTimeout) {
        // Only the minute count is stored, and AutoLockTimeout.fromMinutes turns it back into a
        // timeout when read.
        context.dataStore.edit { it[KEY_AUTO_LOCK_TIMEOUT] = timeout.minutes }
    }

    suspend fun setBlockScreenshots(enabled: Boolean) {
        context.dataStore.edit { it[KEY_BLOCK_SCREENSHOTS] = enabled }
    }

    private fun Preferences.toUserSettings(): UserSettings {
        // A missing key or a string that matches no ThemeMode constant, for example after a
        // constant is renamed, yields SYSTEM instead of throwing.
        val mode = this[KEY_THEME_MODE]
            ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM
        // With no saved keys, dynamic color and screenshot blocking are on, the security,
        // encryption, PIN and biometric flags are off, and the timeout is five minutes.
        return UserSettings(
            themeMode = mode,
            dynamicColor = this[KEY_DYNAMIC_COLOR] ?: true,
            securityEnabled = this[KEY_SECURITY_ENABLED] ?: false,
            encryptionEnabled = this[KEY_ENCRYPTION_ENABLED] ?: false,
            pinEnabled = this[KEY_PIN_ENABLED] ?: false,
            useBiometric = this[KEY_USE_BIOMETRIC] ?: false,
            autoLockTimeout = AutoLockTimeout.fromMinutes(
                this[KEY_AUTO_LOCK_TIMEOUT] ?: AutoLockTimeout.FIVE_MINUTES.minutes,
            ),
            blockScreenshots = this[KEY_BLOCK_SCREENSHOTS] ?: true
        )
    }
}
