/*
 * Draws a crosshair-style icon in Compose: every length comes from the canvas's smaller side, and
 * the ring, ticks, optional centre dot and optional slash are painted in that order, so later
 * shapes cover earlier ones.
 */
package org.garrero.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws a ring, four tick lines, an optional filled centre and an optional
// diagonal slash inside a 20 dp canvas.
@Composable
fun CrosshairIcon(color: Color, filledCenter: Boolean, slashed: Boolean) {
    Canvas(Modifier.size(20.dp)) {
        val stroke = 2.2.dp.toPx()
        val cx = size.width / 2f
        val cy = size.height / 2f
        // With a 20 dp canvas the ring radius is 0.32 × 20 = 6.4 dp; the stroke is centred on it,
        // so the ring spans about 5.3 to 7.5 dp from centre.
        val r = size.minDimension * 0.32f
        // Ticks start slightly inside the ring and reach towards the edge
        val tickInner = r - 1.5.dp.toPx()
        // Outer tick end is 0.48 × 20 = 9.6 dp, so each tick spans 4.9 to 9.6 dp along its axis.
        val tick = size.minDimension * 0.48f
        drawCircle(
            color = color,
            radius = r,
            center = Offset(cx, cy),
            style = Stroke(width = stroke),
        )
        // Four tick marks
        drawLine(color, Offset(cx, cy - tick), Offset(cx, cy - tickInner), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx, cy + tickInner), Offset(cx, cy + tick), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx - tick, cy), Offset(cx - tickInner, cy), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx + tickInner, cy), Offset(cx + tick, cy), stroke, cap = StrokeCap.Round)
        if (filledCenter) {
            // Solid center dot
            drawCircle(color, radius = 3.2.dp.toPx(), center = Offset(cx, cy))
        }
        if (slashed) {
            // Diagonal slash through the icon
            val pad = 2.dp.toPx()
            drawLine(
                color,
                Offset(pad, size.height - pad),
                Offset(size.width - pad, pad),
                stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
