/*
 * Wraps composable content in Material 3 theming that always applies the fixed dark scheme below,
 * with no light variant or dynamic color.
 */
package com.mivelio.platescan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A static dark color scheme; roles not listed keep the Material 3 defaults.
private val Scheme = darkColorScheme(
    primary = Color(0xFF7BD389),
    onPrimary = Color(0xFF07200D),
    secondary = Color(0xFF9DB7C9),
    background = Color(0xFF101820),
    onBackground = Color(0xFFEDF1F4),
    surface = Color(0xFF17222C),
    onSurface = Color(0xFFEDF1F4),
    surfaceVariant = Color(0xFF223140),
    onSurfaceVariant = Color(0xFFC3CED8),
    error = Color(0xFFFF8A80),
    outline = Color(0xFF4A5B6A),
)

/**
 * Material components inside the content read their colors from Scheme; typography and shapes are
 * not overridden here.
 */
@Composable
fun PlateScanTheme(content: @Composable () -> Unit) {
    // Content composes inside this MaterialTheme's scope.
    MaterialTheme(colorScheme = Scheme, content = content)
}
