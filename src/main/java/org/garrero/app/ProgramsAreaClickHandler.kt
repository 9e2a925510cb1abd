/*
 * Builds an area-click callback that hides the software keyboard, when one exists, before opening
 * the area.
 */
package org.garrero.app

import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun ProgramsAreaClickHandler(
    keyboard: SoftwareKeyboardController?,
    onOpenArea: (String) -> Unit,
): (String) -> Unit = { areaId ->
    keyboard?.hide()
    onOpenArea(areaId)
}
