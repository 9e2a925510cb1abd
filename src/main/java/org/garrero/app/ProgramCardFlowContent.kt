/*
 * Lays out a program card's date line inside a flow row, made of an optional status pill followed
 * by the formatted date. The pill is emitted before the date only when inProgress is true, so the
 * date follows it and can wrap below it; otherwise the date stands alone. Pill colors come from
 * the caller's isDark flag, while the date uses the theme's primary color.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
fun FlowRowScope.ProgramCardFlowContent(inProgress: Boolean, isDark: Boolean, formattedDate: String) {
    // Pill with a dot and label, shown only while the program is running
    if (inProgress) {
        // Fill, border and ink each pick one of two fixed colors from isDark, and border and ink
        // use the same pair, so the outline matches the dot and the label text.
        val nowFill = androidx.compose.ui.graphics.Color(if (isDark) 0xFF243B30 else 0xFFE0EDE6)
        val nowBorder = if (isDark) Color(0xFFADE0C4) else Color(0xFF235343)
        val nowInk = if (isDark) Color(0xFFADE0C4) else Color(0xFF235343)
        
        // A 999.dp corner radius exceeds half the pill's height, so the ends are drawn as full
        // semicircles whatever the text size.
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
            color = nowFill,
            border = androidx.compose.foundation.BorderStroke(1.dp, nowBorder)
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp)
            ) {
                androidx.compose.foundation.Canvas(
                    modifier = Modifier
                        .size(6.dp)
                        .clearAndSetSemantics { }
                ) {
                    drawCircle(color = nowInk)
                }
                androidx.compose.material3.Text(
                    text = androidx.compose.ui.res.stringResource(R.string.program_happening_now),
                    color = nowInk,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                )
            }
        }
    }

    androidx.compose.material3.Text(
        text = formattedDate,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
    )
}
