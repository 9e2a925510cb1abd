/*
 * The app's two Material colour schemes: DayColors for the light theme and NightColors for the
 * dark one, both in the greens of the bottom bar and the cards.
 */
package org.garrero.app

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

internal val DayColors = lightColorScheme(
    primary = Color(0xFF2E6B4A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC9E8D4),
    onPrimaryContainer = Color(0xFF0B2E1C),
    secondary = Color(0xFF4E6357),
    background = Color(0xFFF7FAF7),
    surface = Color(0xFFF7FAF7),
    surfaceVariant = Color(0xFFE0EDE6),
    onSurfaceVariant = Color(0xFF404943),
)

internal val NightColors = darkColorScheme(
    primary = Color(0xFF8FD3AE),
    onPrimary = Color(0xFF00391F),
    primaryContainer = Color(0xFF165234),
    onPrimaryContainer = Color(0xFFC9E8D4),
    secondary = Color(0xFFB4CCBD),
    background = Color(0xFF111D17),
    surface = Color(0xFF111D17),
    surfaceVariant = Color(0xFF243B30),
    onSurfaceVariant = Color(0xFFC0C9C2),
)
