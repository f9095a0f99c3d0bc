/*
 * Collects a new PIN in two passes on one screen. The same text field first edits the chosen PIN
 * and then, after Next, the confirmation; the confirming flag decides which string it binds to and
 * which label and prompt show. Input is cut to at most six digits, and the button stays disabled
 * until the current entry has four to six digits. When both entries match, the PIN goes to the
 * view model as a char array inside a coroutine. Success navigates home, while a failure shows its
 * message and re-enables the button. Back and Cancel both call onNavigateBack.
 */
package org.selnefen.compose.ui.settings.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.selnefen.compose.ui.settings.SettingsViewModel

/**
 * Two-step PIN setup: choose a 4 to 6 digit PIN, confirm it. The PIN is stored through
 * [SettingsViewModel.setNewPin], which also turns the PIN lock on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinSetupScreen(
    onNavigateBack: () -> Unit,
    onNavigateHome: () -> Unit,
    viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Companion.Factory),
) {
    // The scope is tied to this composition, so a PIN write launched from it is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // False while choosing and true while confirming; nothing here sets it back to false, so after
    // a mismatch the user stays on the confirmation step and first is kept.
    var confirming by remember { mutableStateOf(false) }
    var first by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Shown under the field and cleared by any edit.
    var error by remember { mutableStateOf<String?>(null) }
    // Reset only on failure; success navigates away instead.
    var busy by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on confirming, so focus is requested on first composition and again when the step
    // switches; the field stays the same node, so only the key change re-triggers it.
    LaunchedEffect(confirming) { focusRequester.requestFocus() }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Set up PIN") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                if (confirming) "Re-enter your PIN to confirm." else "Choose a 4 to 6 digit PIN.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // This value feeds both the field and the length check that enables the button.
            val pin = if (confirming) confirm else first
            // Every keystroke clears the error. Non-digits are dropped before the cap, so pasting
            // "12a3-4567" gives "1234567" and then "123456".
            OutlinedTextField(
                value = pin,
                onValueChange = { v ->
                    error = null
                    val filtered = v.filter { it.isDigit() }.take(6)
                    if (confirming) confirm = filtered else first = filtered
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                singleLine = true,
                label = { Text(if (confirming) "Confirm PIN" else "PIN") },
                supportingText = { error?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
                isError = error != null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )

            // Three cases: advance to confirmation, reject a mismatch, or store the matching PIN.
            Button(
                onClick = {
                    if (!confirming) {
                        // confirm starts empty, so the button is disabled again until the PIN is
                        // re-entered.
                        confirming = true
                    } else if (confirm != first) {
                        // A mismatch clears only the confirmation.
                        error = "PINs don't match."
                        // The emptied field also disables the button; the error stays until the
                        // next edit.
                        confirm = ""
                    } else {
                        // Set before launching, so a second tap cannot start another write while
                        // one runs.
                        busy = true
                        // On Main: the navigation below must not run on the thread that
                        // finished the PIN write.
                        scope.launch(Dispatchers.Main) {
                            // first is passed as a fresh char array from toCharArray. When the
                            // exception has no message, a fixed text is shown instead.
                            runCatching { viewModel.setNewPin(first.toCharArray()) }.fold(
                                onSuccess = { onNavigateHome() },
                                onFailure = {
                                    error = it.message ?: "Could not set PIN."
                                    busy = false
                                },
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && pin.length in 4..6,
            ) { Text(if (confirming) "Set PIN" else "Next") }

            // Behaves exactly like the back arrow.
            TextButton(onClick = onNavigateBack) { Text("Cancel") }
        }
    }
}
