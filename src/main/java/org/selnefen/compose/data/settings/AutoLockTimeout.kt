package org.selnefen.compose.data.settings

/**
 * How long the app may stay in the background before it automatically locks and
 * requires authentication again the next time it's opened.
 *
 * [IMMEDIATELY] locks the instant the app leaves the foreground. Unknown minute values
 * fall back to [FIVE_MINUTES].
 */
enum class AutoLockTimeout(val minutes: Int, val label: String) {
    IMMEDIATELY(0, "Immediately"),
    ONE_MINUTE(1, "1 minute"),
    FIVE_MINUTES(5, "5 minutes"),
    FIFTEEN_MINUTES(15, "15 minutes"),
    ONE_HOUR(60, "1 hour");

    /**
     * The Long literal makes the product Long, so 60 minutes gives 3_600_000 ms and IMMEDIATELY
     * gives 0.
     */
    val millis: Long get() = minutes * 60_000L

    companion object {
        /**
         * Unmatched values such as 10 or -1 yield FIVE_MINUTES.
         */
        fun fromMinutes(min: Int): AutoLockTimeout =
            values().firstOrNull { it.minutes == min } ?: FIVE_MINUTES
    }
}
