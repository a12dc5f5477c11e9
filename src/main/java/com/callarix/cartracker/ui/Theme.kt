/*
 * Supplies the app's Material 3 theme: CarTrackerTheme picks a color scheme and wraps its content
 * in MaterialTheme. When dynamic is on and the device runs Android 12 (API 31) or later, it uses
 * the system dynamic scheme built from the current context. Otherwise it falls back to the fixed
 * Light or Dark palettes below. LocalMapsEnabled is a separate composition local that reads true
 * wherever no provider overrides it.
 */
package com.callarix.cartracker.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed light palette used when dynamic color is off or unavailable; any role not set here keeps
 * the lightColorScheme default.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF006A60), onPrimary = Color.White,
    primaryContainer = Color(0xFF9EF2E4), onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF4A635F),
    secondaryContainer = Color(0xFFCCE8E2), onSecondaryContainer = Color(0xFF05201C),
    tertiary = Color(0xFF456179), tertiaryContainer = Color(0xFFCCE5FF),
    background = Color(0xFFF4FBF8),
    surface = Color(0xFFF4FBF8),
    error = Color(0xFFBA1A1A), errorContainer = Color(0xFFFFDAD6),
    surfaceContainer = Color(0xFFE9EFEC), surfaceContainerHigh = Color(0xFFE3EAE7),
    surfaceContainerHighest = Color(0xFFDDE4E1), surfaceContainerLow = Color(0xFFEEF5F2),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark counterpart of Light; it sets no error colors, so those come from the darkColorScheme
 * defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF82D5C8), onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048), onPrimaryContainer = Color(0xFF9EF2E4),
    secondary = Color(0xFFB1CCC6),
    secondaryContainer = Color(0xFF334B47),
    tertiary = Color(0xFFADCAE5), tertiaryContainer = Color(0xFF2D4960),
    background = Color(0xFF0E1513),
    surface = Color(0xFF0E1513),
    surfaceContainer = Color(0xFF1B2120), surfaceContainerHigh = Color(0xFF252B2A),
    surfaceContainerHighest = Color(0xFF303635), surfaceContainerLow = Color(0xFF171D1C),
    surfaceContainerLowest = Color(0xFF090F0E),
)

// Indica se le funzioni mappa sono disponibili; predefinito `true`.
val LocalMapsEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * dark follows the system dark-mode setting and dynamic defaults to true, so callers usually pass
 * only content.
 */
@Composable
fun CarTrackerTheme(dark: Boolean = isSystemInDarkTheme(), dynamic: Boolean = true, content: @Composable () -> Unit) {
    // Both conditions are needed because the dynamic scheme functions exist only on API 31+, so
    // older devices use the static palettes even when dynamic is true.
    val scheme = if (dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (dark) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
    else if (dark) Dark else Light
    // Composables inside content read the chosen colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = scheme, content = content)
}
