/*
 * Picks one of two fixed Material 3 colour schemes by the darkTheme flag and wraps the content in
 * MaterialTheme with it. Only primary, secondary and tertiary are set, so every other colour role
 * uses the library defaults.
 */
package com.example.memorygame.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF4F46E5),
    secondary = Color(0xFF0E7490),
    tertiary = Color(0xFFDB2777),
)

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFA5B4FC),
    secondary = Color(0xFF67E8F9),
    tertiary = Color(0xFFF9A8D4),
)

/**
 * The app's Material 3 theme; it follows the system's dark setting.
 */
@Composable
fun MemorygameTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to isSystemInDarkTheme(), and a caller may pass a value to force either
    // scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
