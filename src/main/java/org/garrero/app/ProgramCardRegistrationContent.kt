/*
 * Draws a program card's registration label, taking its string resource and color from the given
 * RegistrationPillPresentation and its style from the theme's labelMedium.
 */
package org.garrero.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ProgramCardRegistrationContent(regPresentation: RegistrationPillPresentation) {
    // The padding gives the text pill-like insets, but no shape or fill is drawn here.
    Text(
        text = stringResource(regPresentation.textResId),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = regPresentation.textColor,
        style = MaterialTheme.typography.labelMedium
    )
}
