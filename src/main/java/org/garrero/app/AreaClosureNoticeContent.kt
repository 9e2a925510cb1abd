/*
 * Draws a pill-shaped badge in a flow row. A closure gets a solid colored fill, and any other
 * notice gets a transparent fill with a colored outline. The dark flag picks between two colors in
 * each style, and the same flag and label go to the inner badge content.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AreaClosureNoticeContent(
    private val isClosure: Boolean,
    private val isDark: Boolean,
    private val badgeLabel: String,
) {
    @Composable
    fun FlowRowScope.Content() {
        if (isClosure) {
            // A 999.dp corner radius is larger than any badge's half-height, so both ends round
            // fully into a pill.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color(if (isDark) 0xFFF29995 else 0xFF8E1C1C),
            ) {
                AreaClosureBadgeContent(
                    darkBackground = isDark,
                    badgeLabel = badgeLabel,
                )
            }
        } else {
            // A transparent fill leaves only the 1.dp border colored, which sets the outline style
            // apart from the filled closure badge.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, Color(if (isDark) 0xFFD8AE5E else 0xFFB27B16)),
            ) {
                AreaClosureOutlineBadgeContent(
                    darkBackground = isDark,
                    badgeLabel = badgeLabel,
                )
            }
        }
    }
}
