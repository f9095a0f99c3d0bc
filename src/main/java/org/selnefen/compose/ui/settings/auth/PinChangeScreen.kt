/*
 * A Compose screen that changes the user's PIN in three steps, tracked by a local Step value:
 * enter the current PIN, choose a new one, then type the new one again. One text field serves all
 * three steps, and the step decides which string it shows and which one it updates. Only the last
 * step calls SettingsViewModel.changePin, passing the current and new PINs together. Success calls
 * onDone; failure shows the message and sends the flow back to the first step with every field
 * cleared.
 */
package org.selnefen.compose.ui.settings.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.selnefen.compose.ui.settings.SettingsViewModel

/**
 * Three-step PIN change: verify current PIN, choose a new one, confirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinChangeScreen(
    onDone: () -> Unit,
    onCancel: () -> Unit,
    viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Companion.Factory),
) {
    // The scope is tied to this composable, so a pending changePin coroutine is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The step and the buffers below use remember rather than rememberSaveable, so they survive
    // recomposition but start over after a configuration change.
    var step by remember { mutableStateOf(Step.VerifyOld) }
    // Each step has its own buffer, so moving forward keeps earlier entries: oldPin is sent to
    // changePin, and first is compared with confirm.
    var oldPin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // A null value means no error; any edit in the field clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // This is true while changePin runs, and it disables the button so a second tap cannot launch
    // a second call.
    var busy by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on step, this runs after the first composition and again on each step change, so the
    // field takes focus at every step.
    LaunchedEffect(step) { focusRequester.requestFocus() }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Change PIN") },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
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

            val hint = when (step) {
                Step.VerifyOld -> "Enter your current PIN to continue."
                Step.ChooseNew -> "Choose a new 4 to 6 digit PIN."
                Step.ConfirmNew -> "Re-enter your new PIN to confirm."
            }
            Text(
                hint,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Picks the buffer that belongs to the current step; both the field and the button's
            // enabled check read this one value.
            val pin = when (step) {
                Step.VerifyOld -> oldPin
                Step.ChooseNew -> first
                Step.ConfirmNew -> confirm
            }
            // Input is reduced to digits and cut to six characters before it is stored, so pasting
            // "12a34567" stores "123456".
            OutlinedTextField(
                value = pin,
                onValueChange = { v ->
                    error = null
                    val filtered = v.filter { it.isDigit() }.take(6)
                    when (step) {
                        Step.VerifyOld -> oldPin = filtered
                        Step.ChooseNew -> first = filtered
                        Step.ConfirmNew -> confirm = filtered
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                singleLine = true,
                label = {
                    Text(
                        when (step) {
                            Step.VerifyOld -> "Current PIN"
                            Step.ChooseNew -> "New PIN"
                            Step.ConfirmNew -> "Confirm new PIN"
                        },
                    )
                },
                supportingText = { error?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
                isError = error != null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {}),
            )

            // The button stays disabled until the field holds 4 to 6 characters, so "123" keeps it
            // off and "1234" turns it on.
            val enabled = !busy && pin.length in 4..6
            Button(
                onClick = {
                    when (step) {
                        Step.VerifyOld -> {
                            // This checks only the format. The current PIN is not tested against
                            // anything until changePin runs at the last step.
                            if (!isValidPin(oldPin)) {
                                error = "PIN must be 4–6 digits."
                            } else {
                                step = Step.ChooseNew
                            }
                        }
                        Step.ChooseNew -> {
                            if (!isValidPin(first)) {
                                error = "PIN must be 4–6 digits."
                            } else {
                                step = Step.ConfirmNew
                            }
                        }
                        Step.ConfirmNew -> {
                            // On a mismatch only confirm is cleared, so the user stays on this
                            // step and the chosen PIN in first is kept.
                            if (confirm != first) {
                                error = "PINs don't match."
                                confirm = ""
                            } else {
                                // busy is set before launching, so the button is already disabled
                                // at the next recomposition.
                                busy = true
                                // On Main: the navigation below must not run on the thread that
                                // finished the PIN write.
                                scope.launch(Dispatchers.Main) {
                                    // The PINs are passed as char arrays built from the strings.
                                    // runCatching turns any thrown exception into the failure
                                    // branch, which uses the exception's message, or a generic
                                    // text when the message is null.
                                    runCatching { viewModel.changePin(oldPin.toCharArray(), first.toCharArray()) }.fold(
                                        onSuccess = { onDone() },
                                        onFailure = {
                                            error = it.message ?: "Could not change PIN."
                                            busy = false
                                            // Restart the flow from the current PIN.
                                            step = Step.VerifyOld
                                            oldPin = ""
                                            first = ""
                                            confirm = ""
                                        },
                                    )
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                // Both early steps show "Next"; only the last step's label names the real action.
                Text(
                    when (step) {
                        Step.VerifyOld -> "Next"
                        Step.ChooseNew -> "Next"
                        Step.ConfirmNew -> "Change PIN"
                    },
                )
            }

            // Cancel calls the same callback as the back arrow in the top bar.
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

/**
 * The declared order matches the flow, but steps advance only through explicit assignments in the
 * button handler, never through ordinal arithmetic.
 */
private enum class Step { VerifyOld, ChooseNew, ConfirmNew }

/**
 * A PIN is valid only with 4 to 6 characters that are all digits: "12345" passes, while "123" and
 * "1234567" fail.
 */
private fun isValidPin(s: String): Boolean =
    s.length in 4..6 && s.all(Char::isDigit)
