/*
 * Holds a string resource id with fill, border and text colors for one pill.
 */
package org.garrero.app

import androidx.compose.ui.graphics.Color

data class RegistrationPillPresentation(
    val textResId: Int,
    val fillColor: Color,
    val borderColor: Color,
    val textColor: Color,
)
