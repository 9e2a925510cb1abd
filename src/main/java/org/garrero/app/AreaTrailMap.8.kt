/*
 * Draws two independent 20 dp Compose Canvas icons, each placing its points as fractions of the
 * canvas width and height so the shapes scale with the canvas size. clearAndSetSemantics removes
 * the drawing from the accessibility tree, so any description must come from the caller. In each
 * function the boolean parameter picks between two drawings of the same shape, and the functions
 * share no state.
 */
package org.garrero.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

// Follow-me icon: a navigation dart on a 20 dp canvas, filled or outlined.
@Composable
fun FollowMeIcon(
    color: Color,
    filled: Boolean,
) {
    Canvas(Modifier.size(20.dp).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // The four points make a concave arrowhead: the tip at upper right, a wing at left, a
        // notch near the centre at (0.46, 0.54) and the tail at the bottom; close() joins the tail
        // back to the tip.
        val dart = Path().apply {
            moveTo(w * 0.86f, h * 0.14f)
            lineTo(w * 0.14f, h * 0.44f)
            lineTo(w * 0.46f, h * 0.54f)
            lineTo(w * 0.56f, h * 0.86f)
            close()
        }
        if (filled) {
            drawPath(dart, color)
        } else {
            // Round joins keep the sharp corners from mitering into long points in the outlined
            // variant.
            drawPath(
                path = dart,
                color = color,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

// Keep-screen-on icon: a phone outline on a 20 dp canvas; when active it is
// shifted down, shows rays above it and a dot in its middle instead of a dash.
@Composable
fun KeepScreenOnIcon(color: Color, active: Boolean) {
    Canvas(Modifier.size(20.dp).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        val sw = 1.8.dp.toPx()
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Active mode moves the body top from 18% to 28% of the height to leave room for the rays.
        // With a 66% body height, the bottom moves from 84% to 94%, which is still inside the
        // canvas.
        val bodyTop = if (active) h * 0.28f else h * 0.18f
        val bodyHeight = h * 0.66f

        if (active) {
            // The rays are a vertical one at the centre and two slanted ones mirrored about x =
            // 0.5. All of them end by 0.19h, above the shifted body top at 0.28h.
            drawLine(color, Offset(w * 0.5f, h * 0.04f), Offset(w * 0.5f, h * 0.16f), sw, StrokeCap.Round)
            drawLine(color, Offset(w * 0.28f, h * 0.1f), Offset(w * 0.35f, h * 0.19f), sw, StrokeCap.Round)
            drawLine(color, Offset(w * 0.72f, h * 0.1f), Offset(w * 0.65f, h * 0.19f), sw, StrokeCap.Round)
        }
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.24f, bodyTop),
            size = Size(w * 0.52f, bodyHeight),
            cornerRadius = CornerRadius(w * 0.12f),
            style = stroke,
        )
        // This is the vertical middle of the body, for example 0.28h + 0.33h = 0.61h when active
        // and 0.51h when inactive.
        val centerY = bodyTop + bodyHeight * 0.5f
        if (active) {
            drawCircle(color, radius = 2.dp.toPx(), center = Offset(w * 0.5f, centerY))
        } else {
            drawLine(color, Offset(w * 0.39f, centerY), Offset(w * 0.61f, centerY), sw, StrokeCap.Round)
        }
    }
}
