/*
 * A Compose screen that keeps the app locked until the user proves who they are, either by typing
 * a PIN or through the biometric prompt, both handled by the application's SecurityManager. It
 * collects the lock state and the user settings as lifecycle-aware state. From
 * isBiometricLockActive it picks PIN mode or biometric-only mode. Both paths share local pin,
 * error and busy state, and each ends the same way: onUnlocked on success, an error message on
 * failure. While a check is running, busy keeps the buttons disabled.
 */
package org.selnefen.compose.ui.settings.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.data.security.SecurityManager.LockState
import org.selnefen.compose.data.settings.UserSettings

/**
 * The PIN-entry screen shown while [SecurityManager.lockState] is
 * [SecurityManager.LockState.Locked].
 *
 * The actual PIN check happens through [SecurityManager.verifyPin].
 * On success [SecurityManager.onUnlocked] is called.
 */
@Composable
fun PinEntryScreen() {
    // This context has two uses: reaching the application, and serving as the FragmentActivity
    // host for the biometric prompt. Only that second cast is allowed to fail quietly.
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not SelnefenApplication.
    val app = context.applicationContext as SelnefenApplication
    // remember keeps the manager and repository read from the application the same across
    // recompositions.
    val securityManager = remember { app.securityManager }
    val settingsRepository = remember { app.container.settingsRepository }
    val lockState by securityManager.lockState.collectAsStateWithLifecycle()
    // Until the repository emits, the screen is drawn from a default UserSettings, so both modes
    // and the biometric button follow its defaults at first.
    val settings by settingsRepository.userSettingsFlow
        .collectAsStateWithLifecycle(initialValue = UserSettings())

    // When this is true, the PIN field and Unlock button are hidden and the error appears as plain
    // text below the headings.
    val biometricOnly = settings.isBiometricLockActive

    // Holds only digits, at most six, because onValueChange filters its input; it is cleared after
    // every verifyPin result.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // In biometric-only mode: launch the biometric prompt automatically
    // once, the first time this screen appears.
    var autoLaunched by remember { mutableStateOf(false) }
    // The effect is keyed on biometricOnly, so it runs again when real settings replace the
    // defaults. The autoLaunched flag limits the automatic prompt to one launch.
    LaunchedEffect(biometricOnly) {
        if (!biometricOnly) return@LaunchedEffect
        if (autoLaunched) return@LaunchedEffect
        // Both early exits return before autoLaunched is set, so a later run of the effect with
        // biometricOnly true can still try again.
        if (!securityManager.isBiometricAvailable()) return@LaunchedEffect
        val activity = context as? FragmentActivity ?: return@LaunchedEffect
        autoLaunched = true
        busy = true
        error = null
        // On failure no new prompt opens; the user retries with the Authenticate button.
        securityManager.authenticateWithBiometric(activity) { ok ->
            busy = false
            if (ok) {
                securityManager.onUnlocked()
            } else {
                error = "Authentication failed. Tap Authenticate to try again."
            }
        }
    }

    // This runs only once, with whatever biometricOnly is on first composition. Focus is requested
    // only in PIN mode, since only there is the field carrying focusRequester composed.
    LaunchedEffect(Unit) {
        if (!biometricOnly) focusRequester.requestFocus()
    }

    // The keyboard Done action and the Unlock button both call this. The length check comes before
    // the busy check, so a short PIN shows its error even during a running check.
    fun submit() {
        // For example, "123" (three digits) is rejected and "1234" passes; more than six digits
        // cannot arrive, because the field truncates.
        if (pin.length !in 4..6) {
            error = "PIN must be 4–6 digits."
            return
        }
        // busy disables the Unlock and biometric buttons until verifyPin returns; Done is
        // ignored meanwhile.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // The PIN goes to verifyPin as a CharArray, and the coroutine suspends until the
            // result arrives.
            val ok = securityManager.verifyPin(pin.toCharArray())
            busy = false
            // Cleared on success and failure alike, so a wrong attempt needs the whole PIN typed
            // again.
            pin = ""
            if (ok) {
                securityManager.onUnlocked()
            } else {
                error = "Incorrect PIN."
                // Focus returns to the field so the user can retype at once.
                focusRequester.requestFocus()
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.size(48.dp))
            Box(
                modifier = Modifier.size(80.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // The header follows lockState; "Unlocked" shows only if this screen is still composed
            // after onUnlocked changes the state.
            Text(
                text = when (lockState) {
                    is LockState.Locked -> "Selnefen is locked"
                    LockState.Unlocked -> "Unlocked"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = if (biometricOnly) {
                    "Authenticate to continue."
                } else {
                    "Enter your PIN to continue."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            if (!biometricOnly) {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { v ->
                        pin = v.filter { it.isDigit() }.take(6)
                        error = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    label = { Text("PIN") },
                    supportingText = { error?.let { Text(it) } },
                    isError = error != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                )
                Button(
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && pin.length in 4..6,
                ) { Text("Unlock") }
            } else {
                // Without the PIN field the error shows on its own.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }

            // Biometric fallback. In biometric-only mode it doubles as the
            // primary "re-prompt" button after a failed auto-launch. In PIN
            // mode it remains a secondary option.
            if (
                securityManager.isBiometricAvailable()
                && (settings.useBiometric || biometricOnly)
            ) {
                // This button appears only when the device reports biometrics available and either
                // the useBiometric setting or biometric-only mode is on.
                OutlinedButton(
                    onClick = {
                        val activity = context as? FragmentActivity
                        if (activity != null) {
                            // Setting busy disables this button and the Unlock button until the
                            // prompt calls back.
                            busy = true
                            error = null
                            securityManager.authenticateWithBiometric(activity) { ok ->
                                busy = false
                                if (ok) {
                                    securityManager.onUnlocked()
                                } else {
                                    // The failure text depends on the mode, because only PIN mode
                                    // offers the PIN as an alternative.
                                    error = if (biometricOnly) {
                                        "Authentication failed. Tap Authenticate to try again."
                                    } else {
                                        "Authentication failed. Try again or use your PIN."
                                    }
                                }
                            }
                        } else {
                            // No prompt is started on this path, and busy stays unchanged.
                            error = "Biometric requires a FragmentActivity host."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(if (biometricOnly) "Authenticate" else "Use Biometrics") }
            }
        }
    }
}
