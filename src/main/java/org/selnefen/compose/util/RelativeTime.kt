package org.selnefen.compose.util

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returns a relative timestamp (e.g. "3 min. ago") for [epochMillis] relative
 * to the current system time.
 *
 * The "now" reference is captured once via [remember] so the label stays
 * stable across recompositions (avoids jumping "just now → 1 min ago" on every
 * re-render). Callers that need live-updating labels should force invalidation
 * themselves.
 */
@Composable
fun rememberRelativeTimestamp(epochMillis: Long): String {
    // No key is passed, so "now" is fixed at first composition and every later epochMillis is
    // measured against that same instant.
    val now = remember { System.currentTimeMillis() }
    return DateUtils.getRelativeTimeSpanString(
        epochMillis,
        now,
        DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE
    ).toString()
}
