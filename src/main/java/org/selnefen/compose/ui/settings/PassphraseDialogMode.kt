package org.selnefen.compose.ui.settings

/**
 * Identifies the intent of the passphrase dialog.
 *
 * Modes determine whether the dialog collects the user's own passphrase
 * (EXPORT / IMPORT) or a recovery passphrase (RECOVERY_EXPORT /
 * RECOVERY_IMPORT).
 */
enum class PassphraseDialogMode {
    /** User enters their own passphrase to protect the export. */
    EXPORT,

    /** User enters the passphrase that protects the file they are importing. */
    IMPORT,

    /** Export protected by a recovery passphrase. */
    RECOVERY_EXPORT,

    /** User enters the recovery passphrase for a recovery export file. */
    RECOVERY_IMPORT;

    /**
     * Groups modes by direction whatever the passphrase kind: EXPORT and RECOVERY_EXPORT are true,
     * both import modes false.
     */
    val isExport: Boolean get() = this == EXPORT || this == RECOVERY_EXPORT
}
