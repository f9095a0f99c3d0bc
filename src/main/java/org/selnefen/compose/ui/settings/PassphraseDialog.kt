/*
 * Shows a modal dialog that collects a backup or recovery passphrase and hands it to the caller as
 * a CharArray. Both text fields, the reveal toggle and the copy notice live in remembered Compose
 * state. Policy validation and the match check are recomputed as the user types, and they gate the
 * confirm button. The mode sets the title, intro and button label, and it decides whether the
 * confirm field, the policy errors and the copy button appear. A private helper writes the
 * passphrase to the system clipboard and skips empty values.
 */
package org.selnefen.compose.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.selnefen.compose.data.settings.PasswordPolicy

/**
 * Prompts for a backup passphrase. When [PassphraseDialogMode.isExport] is set
 * the user must type the passphrase twice and meet [PasswordPolicy]. Otherwise
 * only the original passphrase is needed.
 *
 * The passphrase field can be revealed and, in export modes, copied to the
 * clipboard; a short notice confirms the copy.
 */
@Composable
fun PassphraseDialog(
    onConfirm: (CharArray) -> Unit,
    onDismiss: () -> Unit,
    mode: PassphraseDialogMode = PassphraseDialogMode.EXPORT,
) {
    val context = LocalContext.current
    val isExport = mode.isExport
    // Both fields are held as String state. The confirm button's handler converts the passphrase
    // to a CharArray for onConfirm and then blanks both fields.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    // Validation and match are computed live so the Confirm button can
    // disable itself until the input is acceptable.
    val validation = remember(passphrase, isExport) {
        // Import modes skip PasswordPolicy entirely and build a Validation with no failures, so
        // any non-empty text is accepted.
        if (isExport) {
            PasswordPolicy.validate(passphrase)
        } else {
            PasswordPolicy.Validation(emptySet())
        }
    }
    // Requiring non-empty text stops two blank fields from counting as a match. For example, "abc"
    // against "abc" gives true, but "" against "" gives false.
    val matches = passphrase.isNotEmpty() && passphrase == confirm
    // Export modes need both a policy pass and a match. Import modes need only some text, so a
    // single typed character already enables Continue in IMPORT.
    val canConfirm = if (isExport) {
        validation.isValid && matches
    } else {
        passphrase.isNotEmpty()
    }

    // Hide the "copied" notice again after a short while.
    LaunchedEffect(copied) {
        // The effect is keyed on copied, so it restarts only when the flag changes. A second copy
        // while the notice is showing leaves the key unchanged and keeps the first timer.
        // Resetting the flag to false relaunches the effect, which then does nothing.
        if (copied) {
            delay(2000L)
            copied = false
        }
    }

    // These when expressions have no else branch, so each one must list every mode to compile.
    val title = when (mode) {
        PassphraseDialogMode.EXPORT -> "Encrypt backup"
        PassphraseDialogMode.IMPORT -> "Decrypt backup"
        PassphraseDialogMode.RECOVERY_EXPORT -> "Protect recovery key"
        PassphraseDialogMode.RECOVERY_IMPORT -> "Unlock recovery key"
    }
    val intro = when (mode) {
        PassphraseDialogMode.EXPORT ->
            "Choose a passphrase to protect this backup. You'll need it again to restore. Lost passphrases cannot be recovered."
        PassphraseDialogMode.IMPORT ->
            "Enter the passphrase you used when this backup was created. Lost passphrases cannot be recovered."
        PassphraseDialogMode.RECOVERY_EXPORT ->
            "Choose a passphrase to protect your encryption key. You'll need this passphrase AND the exported file to restore the key on another device. Store them in separate safe places."
        PassphraseDialogMode.RECOVERY_IMPORT ->
            "Enter the passphrase you used when you exported this recovery key. Lost passphrases cannot be recovered."
    }
    // IMPORT and RECOVERY_IMPORT both fall into else and show "Continue".
    val confirmLabel = when (mode) {
        PassphraseDialogMode.EXPORT, PassphraseDialogMode.RECOVERY_EXPORT -> "Encrypt & export"
        else -> "Continue"
    }

    // Confirm passes a new CharArray built from the passphrase and then clears both fields.
    // Dismissing, either through onDismissRequest or Cancel, only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(intro, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.padding(top = 12.dp))
                // Any edit to the passphrase also empties the confirm field. The user must
                // therefore retype the confirmation after every change, and matches can never hold
                // against text typed for an earlier passphrase.
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it; confirm = "" },
                    label = { Text("Passphrase") },
                    trailingIcon = {
                        Row {
                            // One revealed flag controls the masking of both fields, so Show and
                            // Hide switch them together.
                            TextButton(onClick = { revealed = !revealed }) {
                                Text(if (revealed) "Hide" else "Show")
                            }
                            // Copy is offered only when a new passphrase is being chosen. Import
                            // modes get just Show and Hide.
                            if (isExport) {
                                TextButton(onClick = {
                                    copyToClipboard(context, passphrase)
                                    // An empty passphrase is not copied, so nothing is confirmed.
                                    copied = passphrase.isNotEmpty()
                                }) { Text("Copy") }
                            }
                        }
                    },
                    visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    isError = passphrase.isNotEmpty() && !validation.isValid,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Policy failures appear only after typing begins, so a freshly opened dialog
                // shows no red text. Each failure reason becomes one line of text through
                // PasswordPolicy.describe.
                if (isExport && passphrase.isNotEmpty() && !validation.isValid) {
                    Spacer(modifier = Modifier.padding(top = 4.dp))
                    validation.failures.forEach { reason ->
                        Text(
                            PasswordPolicy.describe(reason),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // The notice stays visible until the LaunchedEffect above clears copied after two
                // seconds.
                if (copied) {
                    Spacer(modifier = Modifier.padding(top = 4.dp))
                    Text(
                        "Copied to clipboard.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (isExport) {
                    Spacer(modifier = Modifier.padding(top = 12.dp))
                    // An empty confirm field never shows an error. For example, passphrase "abcd"
                    // with confirm "ab" marks the field as an error and shows the mismatch text,
                    // while an untouched confirm field stays neutral.
                    val confirmError = confirm.isNotEmpty() && !matches
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text("Confirm passphrase") },
                        supportingText = {
                            if (confirm.isNotEmpty() && !matches) {
                                Text("Passphrases don't match.")
                            }
                        },
                        visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        isError = confirmError,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(passphrase.toCharArray())
                    passphrase = ""
                    confirm = ""
                },
                enabled = canConfirm,
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Returns early on an empty value, so a blank clip never replaces what is already on the
 * clipboard.
 */
private fun copyToClipboard(context: Context, value: String) {
    if (value.isEmpty()) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument to newPlainText is the clip's user-visible label, and the passphrase
    // itself is stored as plain text.
    clipboard.setPrimaryClip(ClipData.newPlainText("Selnefen backup passphrase", value))
}
