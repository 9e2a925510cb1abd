package org.garrero.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * Draws a fit-to-bounds glyph on a 20dp canvas: four L-shaped corner brackets around a center dot.
 */
@Composable
fun FitBoundsIcon(color: Color) {
    Canvas(modifier = Modifier.size(20.dp)) {
        val stroke = 2.2.dp.toPx()
        // Each bracket arm is 28% of the shorter side, so on a 20dp square an arm is about 5.6dp
        // long.
        val corner = size.minDimension * 0.28f
        // Insetting every edge by half the stroke width keeps the whole stroke, round caps
        // included, inside the canvas instead of clipped at its border.
        val pad = stroke / 2f
        val left = pad
        val top = pad
        val right = size.width - pad
        val bottom = size.height - pad

        // Four corner bracket pairs (fit-to-bounds glyph).
        drawLine(color, Offset(left, top + corner), Offset(left, top), strokeWidth = stroke, cap = StrokeCap.Round)
        // Each corner is two lines that meet at the same corner point, and their round caps
        // overlap there to form a rounded elbow.
        drawLine(color, Offset(left, top), Offset(left + corner, top), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(right - corner, top), Offset(right, top), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(right, top), Offset(right, top + corner), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(left, bottom - corner), Offset(left, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(left, bottom), Offset(left + corner, bottom), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(right - corner, bottom), Offset(right, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(right, bottom), Offset(right, bottom - corner), strokeWidth = stroke, cap = StrokeCap.Round)

        val center = Offset(size.width / 2f, size.height / 2f)
        // The dot's radius matches the stroke width, so it is a 4.4dp disc at the exact center.
        drawCircle(
            color = color,
            radius = 2.2.dp.toPx(),
            center = center,
        )
    }
}

/**
 * Draws two outward diagonal arrows, toward the top-right and bottom-left. The empty
 * clearAndSetSemantics block strips this canvas of all accessibility semantics.
 */
@Composable
fun ExpandMapIcon(color: Color) {
    Canvas(
        modifier = Modifier
            .size(20.dp)
            .clearAndSetSemantics { },
    ) {
        // There is no half-stroke inset here. Every point lies between 0.14 and 0.86 of the size,
        // and at 20dp that leaves a 2.8dp margin, which is more than the 1.1dp half stroke.
        val stroke = 2.2.dp.toPx()
        val w = size.width
        val h = size.height

        // Top-right: shaft toward corner + arrowhead.
        drawLine(color, Offset(w * 0.58f, h * 0.42f), Offset(w * 0.86f, h * 0.14f), strokeWidth = stroke, cap = StrokeCap.Round)
        // The arrowhead is an open polyline with two legs, each 0.30 of the side, meeting at the
        // shaft's tip (0.86, 0.14). Round joins soften that tip.
        val topRightHead = Path().apply {
            moveTo(w * 0.56f, h * 0.14f)
            lineTo(w * 0.86f, h * 0.14f)
            lineTo(w * 0.86f, h * 0.44f)
        }
        drawPath(topRightHead, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))

        // Bottom-left: shaft toward corner + arrowhead.
        drawLine(color, Offset(w * 0.42f, h * 0.58f), Offset(w * 0.14f, h * 0.86f), strokeWidth = stroke, cap = StrokeCap.Round)
        // This arrow is the top-right one reflected through the center, each fraction f becoming 1
        // - f, so (0.86, 0.14) maps to (0.14, 0.86).
        val bottomLeftHead = Path().apply {
            moveTo(w * 0.14f, h * 0.56f)
            lineTo(w * 0.14f, h * 0.86f)
            lineTo(w * 0.44f, h * 0.86f)
        }
        drawPath(bottomLeftHead, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
