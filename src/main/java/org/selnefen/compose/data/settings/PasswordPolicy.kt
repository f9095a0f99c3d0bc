package org.selnefen.compose.data.settings

/**
 * Strong-password rules for the user's security key: a length between [MIN_LENGTH] and
 * [MAX_LENGTH], a digit, and a special character.
 */
object PasswordPolicy {

    const val MIN_LENGTH = 12
    const val MAX_LENGTH = 32
    /** Characters treated as "special". */
    const val SPECIAL_CHARS = "!@#\$%^&*()_+-=[]{};':\",./<>?\\|`~"

    enum class Failure { TOO_SHORT, TOO_LONG, MISSING_DIGIT, MISSING_SPECIAL }

    data class Validation(val failures: Set<Failure>) {
        val isValid: Boolean get() = failures.isEmpty()
    }

    /** The [Failure]s a [passphrase] violates (empty ⇒ it meets the policy). */
    fun validate(passphrase: String): Validation {
        // Every check runs, so failures accumulate: a 5-letter passphrase gets TOO_SHORT,
        // MISSING_DIGIT and MISSING_SPECIAL together.
        val failures = mutableSetOf<Failure>()
        // Length counts UTF-16 chars, so an emoji counts as two.
        if (passphrase.length < MIN_LENGTH) failures += Failure.TOO_SHORT
        if (passphrase.length > MAX_LENGTH) failures += Failure.TOO_LONG
        // isDigit accepts any Unicode digit, not only 0-9.
        if (passphrase.none { it.isDigit() }) failures += Failure.MISSING_DIGIT
        if (passphrase.none { it in SPECIAL_CHARS }) failures += Failure.MISSING_SPECIAL
        return Validation(failures)
    }

    /** Human-readable requirement line for a failure. */
    fun describe(failure: Failure): String = when (failure) {
        Failure.TOO_SHORT -> "Must be at least $MIN_LENGTH characters."
        Failure.TOO_LONG -> "Must be at most $MAX_LENGTH characters."
        Failure.MISSING_DIGIT -> "Must contain at least one digit (0-9)."
        Failure.MISSING_SPECIAL -> "Must contain at least one special character."
    }
}
