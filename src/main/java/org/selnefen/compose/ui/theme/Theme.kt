/*
 * Picks the Material 3 colour scheme for the app and wraps the content in MaterialTheme with it. A
 * dynamic scheme needs both the flag and SDK S or newer; otherwise darkTheme chooses between two
 * fixed default schemes.
 */
package org.selnefen.compose.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Built once at file level, so every recomposition reuses the same scheme instances.
 */
private val LightColors = lightColorScheme()
private val DarkColors = darkColorScheme()

/**
 * App theme. [dynamicColor] takes the platform's wallpaper-based schemes where the SDK has them
 * (Android 12+); below that the fixed Material 3 schemes apply.
 */
@Composable
fun SelnefenTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // With dynamicColor on an older SDK this branch is skipped and the fixed schemes apply, so
        // dark on Android 11 gives DarkColors.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            // The wallpaper-based schemes are read through the composition's context.
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
