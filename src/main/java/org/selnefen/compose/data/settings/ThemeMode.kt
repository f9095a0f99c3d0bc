package org.selnefen.compose.data.settings

/** User-selected theme. SYSTEM follows the OS setting; LIGHT/DARK force it. */
enum class ThemeMode {
    SYSTEM, LIGHT, DARK;

    /** Resolve to a concrete dark flag, given the OS fallback. */
    fun resolveDark(systemInDarkTheme: Boolean): Boolean = when (this) {
        // Only SYSTEM consults the OS flag; LIGHT and DARK ignore it.
        SYSTEM -> systemInDarkTheme
        LIGHT -> false
        DARK -> true
    }
}
