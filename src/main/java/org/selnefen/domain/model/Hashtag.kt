package org.selnefen.domain.model

/** Validated hashtag value object. Name is always lowercase, without '#'. */
@JvmInline
value class Hashtag(val name: String) {
    /**
     * Throws IllegalArgumentException; names are 1 to 31 chars, starting with a lowercase letter
     * or digit.
     */
    init {
        require(name.matches(Regex("^[a-z0-9][a-z0-9._-]{0,30}$"))) {
            "Invalid hashtag name: \"$name\". Must match ^[a-z0-9][a-z0-9._-]{0,30}\$"
        }
    }

    /** Display form with leading '#'. */
    fun displayName(): String = "#$name"

    companion object {
        /**
         * Normalise raw user input to a hashtag name (lowercase, no '#', trimmed).
         */
        fun normalise(raw: String): String =
            raw
                .trim()
                .lowercase()
                .trimStart('#')
                .trim()

        /**
         * Parse and validate. Returns `null` if the input cannot form a valid hashtag.
         */
        fun parseOrNull(raw: String): Hashtag? {
            val name = normalise(raw)
            // Checking first means the init block never throws here.
            return if (name.matches(Regex("^[a-z0-9][a-z0-9._-]{0,30}$"))) {
                Hashtag(name)
            } else {
                null
            }
        }
    }
}
