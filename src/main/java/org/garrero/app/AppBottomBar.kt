/*
 * Draws the app's bottom navigation bar, with one item for each AppDestination entry. The item
 * equal to activeDestination is shown as selected, and taps are passed out through
 * onSelectDestination. The bar holds no state, so the caller must pass the new destination back in
 * before the highlight moves. Colors come from the system dark-mode setting and the Material color
 * scheme. Each icon is drawn on a 24 dp Canvas by one of three private painters, which place every
 * point as a fraction of the canvas width and height so the shapes scale.
 */
package org.garrero.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AppBottomBar(
    activeDestination: AppDestination,
    onSelectDestination: (AppDestination) -> Unit,
) {
    // The three fixed colors below follow the device dark-mode setting, not
    // MaterialTheme.colorScheme, so they switch independently of the app's color scheme.
    val isDarkTheme = isSystemInDarkTheme()
    val navigationBarColor = if (isDarkTheme) Color(0xff1d2e25) else Color.White
    val dividerColor = if (isDarkTheme) Color(0xff31483b) else Color(0xffc5d3c9)
    val indicatorColor = if (isDarkTheme) Color(0xff243b30) else Color(0xffe0ede6)
    // Selected and unselected content colors come from the theme, while the selection pill uses
    // the fixed indicator shade chosen above.
    val navItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.primary,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = indicatorColor,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Column {
        HorizontalDivider(thickness = 1.dp, color = dividerColor)
        // A zero tonalElevation keeps the bar from receiving an elevation tint, so containerColor
        // appears exactly as chosen, and the 1 dp divider above it marks its top edge.
        NavigationBar(
            containerColor = navigationBarColor,
            tonalElevation = 0.dp,
        ) {
            // Item order follows the enum's declaration order, and a new entry also needs its own
            // branch in the icon when below.
            AppDestination.entries.forEach { destination ->
                val selected = activeDestination == destination
                // Keying remember on both the callback and the destination keeps the same click
                // lambda across recompositions until either one changes.
                val selectDestination = remember(onSelectDestination, destination) { { onSelectDestination(destination) } }
                NavigationBarItem(
                    selected = selected,
                    onClick = selectDestination,
                    label = {
                        Text(
                            text = stringResource(destination.label),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    alwaysShowLabel = true,
                    icon = {
                        val iconColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        when (destination) {
                            // Only these two painters get a filled variant when selected, while
                            // the season icons receive the fish flag instead and change only in
                            // color.
                            AppDestination.AREAS -> AreasNavIcon(iconColor, selected)
                            AppDestination.PROGRAMS -> ProgramsNavIcon(iconColor, selected)
                            AppDestination.HUNTING -> SeasonNavIcon(iconColor, false)
                            AppDestination.FISHING -> SeasonNavIcon(iconColor, true)
                        }
                    },
                    colors = navItemColors,
                )
            }
        }
    }
}

/**
 * Draws a closed two-tier stepped outline with a short vertical stem below its base, filled when
 * selected and outlined otherwise.
 */
@Composable
private fun AreasNavIcon(
    color: Color,
    filled: Boolean,
) {
    // Clearing semantics hides the drawing from accessibility services, so the item is announced
    // by its label text alone.
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .clearAndSetSemantics { },
    ) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(
            width = 1.75.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        // For example, on a 72 px canvas the apex sits at (36, 10.08), the lower tier spans x
        // 11.52 to 60.48 at y 54.72, and the stem runs from there down to y 64.8.
        val crown = Path().apply {
            moveTo(w * 0.50f, h * 0.14f)
            lineTo(w * 0.78f, h * 0.50f)
            lineTo(w * 0.63f, h * 0.50f)
            lineTo(w * 0.84f, h * 0.76f)
            lineTo(w * 0.16f, h * 0.76f)
            lineTo(w * 0.37f, h * 0.50f)
            lineTo(w * 0.22f, h * 0.50f)
            close()
        }
        if (filled) {
            drawPath(path = crown, color = color)
        } else {
            drawPath(path = crown, color = color, style = stroke)
        }
        drawLine(
            color = color,
            start = Offset(w * 0.50f, h * 0.76f),
            end = Offset(w * 0.50f, h * 0.90f),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws a rounded box with two short tabs above it, a header area, and a 2 by 2 grid of dots.
 */
@Composable
private fun ProgramsNavIcon(
    color: Color,
    filled: Boolean,
) {
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .clearAndSetSemantics { },
    ) {
        val w = size.width
        val h = size.height
        // Here stroke is a plain pixel width that is shared by the lines and the box outline.
        val stroke = 1.75.dp.toPx()
        drawLine(
            color = color,
            start = Offset(w * 0.33f, h * 0.14f),
            end = Offset(w * 0.33f, h * 0.28f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(w * 0.67f, h * 0.14f),
            end = Offset(w * 0.67f, h * 0.28f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The box runs from 0.24h to 0.86h, and the tabs from 0.14h to 0.28h, so each tab overlaps
        // the top edge of the box.
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.16f, h * 0.24f),
            size = Size(w * 0.68f, h * 0.62f),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(width = stroke),
        )
        // The solid header band is 0.20h tall and ends at 0.44h, the same height where the outline
        // variant draws its dividing line.
        if (filled) {
            drawRoundRect(
                color = color,
                topLeft = Offset(w * 0.16f, h * 0.24f),
                size = Size(w * 0.68f, h * 0.20f),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        } else {
            drawLine(
                color = color,
                start = Offset(w * 0.16f, h * 0.44f),
                end = Offset(w * 0.84f, h * 0.44f),
                strokeWidth = stroke,
            )
        }
        // Dots grow from 1.4 dp to 1.7 dp when selected, so the filled look carries through to the
        // grid as well.
        val dot = if (filled) 1.7.dp.toPx() else 1.4.dp.toPx()
        listOf(w * 0.36f, w * 0.64f).forEach { x ->
            listOf(h * 0.58f, h * 0.74f).forEach { y ->
                drawCircle(color, radius = dot, center = Offset(x, y))
            }
        }
    }
}

/**
 * Draws one of two outline icons, chosen by the fish flag rather than by selection state.
 */
@Composable
private fun SeasonNavIcon(
    color: Color,
    fish: Boolean,
) {
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .clearAndSetSemantics { },
    ) {
        val w = size.width
        val h = size.height
        // This stroke scales with the canvas at 7.5% of its width, for example 5.4 px at 72 px,
        // unlike the fixed dp strokes of the other painters.
        val stroke = w * 0.075f
        if (fish) {
            // Two quadratic curves form the body, meeting a tail that reaches out to 0.88w, and a
            // small dot at (0.29w, 0.45h) is placed inside the body.
            val path = Path().apply {
                moveTo(w * 0.12f, h * 0.49f)
                quadraticTo(w * 0.38f, h * 0.18f, w * 0.66f, h * 0.43f)
                lineTo(w * 0.88f, h * 0.28f)
                lineTo(w * 0.88f, h * 0.71f)
                lineTo(w * 0.66f, h * 0.56f)
                quadraticTo(w * 0.36f, h * 0.82f, w * 0.12f, h * 0.49f)
                close()
            }
            drawPath(path, color, style = Stroke(width = stroke, join = StrokeJoin.Round))
            drawCircle(color, radius = w * 0.045f, center = Offset(w * 0.29f, h * 0.45f))
        } else {
            // The stem rises to 0.53h, past the 0.58h fork point where both arms start, so the
            // round caps merge into one joint before each arm's tip turns upward.
            drawLine(color, Offset(w * 0.50f, h * 0.83f), Offset(w * 0.50f, h * 0.53f), stroke, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.50f, h * 0.58f), Offset(w * 0.22f, h * 0.35f), stroke, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.50f, h * 0.58f), Offset(w * 0.78f, h * 0.35f), stroke, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.22f, h * 0.35f), Offset(w * 0.21f, h * 0.19f), stroke, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.78f, h * 0.35f), Offset(w * 0.79f, h * 0.19f), stroke, cap = StrokeCap.Round)
        }
    }
}
