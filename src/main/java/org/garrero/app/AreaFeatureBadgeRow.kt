/*
 * Renders a wrapping row of small square feature badges for an area card, each holding a
 * single-color pictogram drawn on a Canvas, and optionally a text pill built by
 * areaBadgeOverflowLabel for badges left out. AreaFeatureBadgeRow reads one CardBadgeDisplay and
 * picks a single fill, border and tint for every visible badge based on isFilterFocused, then
 * hands each badge to AreaFeatureIcon. For accessibility, the row collapses into one node whose
 * description is built from areaFeatureBadgeLabel strings, while each icon clears its own
 * semantics so the pictograms are never announced on their own. All icon geometry is given as
 * fractions of the canvas width and height, so the drawings scale to whatever size the caller
 * passes.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun AreaFeatureBadgeRow(
    display: CardBadgeDisplay,
    modifier: Modifier = Modifier,
) {
    // Draws nothing when there are no visible badges and no positive overflow count. Every
    // overflow check in this function uses > 0, so a zero or negative overflowCount behaves the
    // same everywhere.
    if (display.visible.isEmpty() && display.overflowCount <= 0) return

    // The neutral and matched-fill colors are fixed literal pairs chosen by the system dark-mode
    // setting rather than taken from MaterialTheme. Only the matched border and content follow
    // colorScheme.primary.
    val isDark = isSystemInDarkTheme()
    val neutralFill = if (isDark) Color(0xFF25382E) else Color(0xFFEEF4F0)
    val neutralBorder = if (isDark) Color(0xFF395244) else Color(0xFFD2DFD7)
    val neutralContent = if (isDark) Color(0xFFC4DDD0) else Color(0xFF2F4D3F)
    val matchedFill = if (isDark) Color(0xFF284738) else Color(0xFFD6EAE0)
    val matchedBorder = MaterialTheme.colorScheme.primary
    val matchedContent = MaterialTheme.colorScheme.primary

    // Styling is all-or-nothing: when isFilterFocused is true, every visible badge gets the
    // matched fill, a 1.5dp primary border and the primary tint. No badge is highlighted on its
    // own.
    val itemFill = if (display.isFilterFocused) matchedFill else neutralFill
    val itemBorder = if (display.isFilterFocused) {
        BorderStroke(1.5.dp, matchedBorder)
    } else {
        BorderStroke(1.dp, neutralBorder)
    }
    val itemTint = if (display.isFilterFocused) matchedContent else neutralContent

    // Labels keep the order of display.visible and are joined with ", ". For example, [HIKING,
    // PARKING] gives the hiking filter label, a comma, then the parking label. Badges that were
    // left out are not named; only their count reaches the description.
    val visibleLabels = display.visible.map { areaFeatureBadgeLabel(it) }.joinToString(", ")
    // Picks one of four strings from the two flags. For example, focused with overflowCount 3 uses
    // area_badges_matched_summary_more with visibleLabels and 3 as format arguments. The count is
    // passed only to the two "_more" variants.
    val summaryCd = when {
        display.isFilterFocused && display.overflowCount > 0 ->
            stringResource(R.string.area_badges_matched_summary_more, visibleLabels, display.overflowCount)
        display.isFilterFocused ->
            stringResource(R.string.area_badges_matched_summary, visibleLabels)
        display.overflowCount > 0 ->
            stringResource(R.string.area_badges_summary_more, visibleLabels, display.overflowCount)
        else ->
            stringResource(R.string.area_badges_summary, visibleLabels)
    }

    // mergeDescendants with an explicit contentDescription makes the whole row one accessibility
    // node described by summaryCd. The icons inside add nothing, because AreaFeatureIcon clears
    // its semantics.
    FlowRow(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                contentDescription = summaryCd
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each badge is a fixed 28dp square with the 16dp icon centered in it, which leaves about
        // 6dp around the glyph. The row spaces items 6dp apart both along a line and between
        // wrapped lines.
        for (badge in display.visible) {
            Surface(
                modifier = Modifier.size(28.dp),
                shape = RoundedCornerShape(8.dp),
                color = itemFill,
                border = itemBorder,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    AreaFeatureIcon(
                        badge = badge,
                        tint = itemTint,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }

        // The overflow pill always uses the neutral fill, border and text color, even when the
        // visible badges use matched styling.
        if (display.overflowCount > 0) {
            // heightIn(min = 28dp) keeps the pill at least as tall as a badge, while its width
            // follows the text plus 9dp of horizontal padding on each side.
            Surface(
                modifier = Modifier.heightIn(min = 28.dp),
                shape = RoundedCornerShape(8.dp),
                color = neutralFill,
                border = BorderStroke(1.dp, neutralBorder),
            ) {
                Box(
                    modifier = Modifier.padding(
                        horizontal = 9.dp,
                        vertical = 5.dp,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = areaBadgeOverflowLabel(display),
                        style = MaterialTheme.typography.labelSmall,
                        color = neutralContent,
                    )
                }
            }
        }
    }
}

/**
 * Runs inside composition because stringResource needs it, so this cannot be called from
 * non-composable code. Activity-type badges reuse activityFilterLabel, so a badge and its matching
 * filter share the same wording. BOAT_ACCESS, PARKING, RESTROOMS and PICNIC have their own string
 * resources. Because the when is the expression body, the compiler rejects a missing enum constant
 * here.
 */
@Composable
fun areaFeatureBadgeLabel(badge: AreaFeatureBadge): String =
    when (badge) {
        AreaFeatureBadge.HIKING -> activityFilterLabel(ActivityFilter.HIKING)
        AreaFeatureBadge.HUNTING -> activityFilterLabel(ActivityFilter.HUNTING)
        AreaFeatureBadge.FISHING -> activityFilterLabel(ActivityFilter.FISHING)
        AreaFeatureBadge.CAMPING -> activityFilterLabel(ActivityFilter.CAMPING)
        AreaFeatureBadge.BOAT_ACCESS -> stringResource(R.string.area_badge_boat_access)
        AreaFeatureBadge.PARKING -> stringResource(R.string.area_badge_parking)
        AreaFeatureBadge.BIRD_WATCHING -> activityFilterLabel(ActivityFilter.BIRD_WATCHING)
        AreaFeatureBadge.BIKING -> activityFilterLabel(ActivityFilter.BIKING)
        AreaFeatureBadge.HORSEBACK_RIDING -> activityFilterLabel(ActivityFilter.HORSEBACK_RIDING)
        AreaFeatureBadge.SHOOTING_RANGE -> activityFilterLabel(ActivityFilter.SHOOTING_RANGE)
        AreaFeatureBadge.RESTROOMS -> stringResource(R.string.area_badge_restrooms)
        AreaFeatureBadge.PICNIC -> stringResource(R.string.area_badge_picnic)
    }

/**
 * Stroke pictogram for locality badges. Colors stay monochrome; the caller passes tint per state.
 */
@Composable
fun AreaFeatureIcon(
    badge: AreaFeatureBadge,
    tint: Color,
    modifier: Modifier = Modifier.size(16.dp),
) {
    // clearAndSetSemantics with an empty block removes all accessibility information from the
    // icon. A caller that uses AreaFeatureIcon outside AreaFeatureBadgeRow must describe it
    // itself.
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        // w and h are the canvas size in pixels. For example, a 16dp canvas at density 2 is 32px,
        // so the point (w * 0.44, h * 0.18) lands at (14.08, 5.76).
        val w = size.width
        val h = size.height
        // The stroke width is a fixed 1.5dp whatever the canvas size, so larger icons get
        // relatively thinner lines; at density 3 it is 4.5px. lineStroke applies round caps and
        // joins to paths, while drawLine calls pass the round cap directly.
        val stroke = 1.5.dp.toPx()
        val lineStroke = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)

        when (badge) {
            AreaFeatureBadge.HIKING -> {
                // Walking figure with a hiking pole.
                drawCircle(
                    color = tint,
                    radius = w * 0.11f,
                    center = Offset(w * 0.44f, h * 0.18f),
                )
                // The torso runs from below the filled head, whose radius is 0.11w, down to a hip
                // at (0.40, 0.58). Both legs leave from that hip, and both arms leave from a
                // shoulder at (0.43, 0.38). The pole line is drawn at 0.85 times the normal stroke
                // width.
                drawLine(tint, Offset(w * 0.44f, h * 0.30f), Offset(w * 0.40f, h * 0.58f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.40f, h * 0.58f), Offset(w * 0.24f, h * 0.88f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.40f, h * 0.58f), Offset(w * 0.58f, h * 0.88f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.43f, h * 0.38f), Offset(w * 0.66f, h * 0.50f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.43f, h * 0.38f), Offset(w * 0.24f, h * 0.48f), stroke, StrokeCap.Round)
                drawLine(
                    tint,
                    Offset(w * 0.72f, h * 0.30f),
                    Offset(w * 0.78f, h * 0.88f),
                    stroke * 0.85f,
                    StrokeCap.Round,
                )
            }
            AreaFeatureBadge.HUNTING -> {
                // Antlers (left/right) above a head outline.
                val leftAntlers = Path().apply {
                    // A second moveTo starts each side tine as its own subpath, so no stroke joins
                    // the tine to the main beam. The right path mirrors the left about 0.5w.
                    moveTo(w * 0.42f, h * 0.54f)
                    lineTo(w * 0.20f, h * 0.36f)
                    lineTo(w * 0.14f, h * 0.14f)
                    moveTo(w * 0.28f, h * 0.42f)
                    lineTo(w * 0.30f, h * 0.20f)
                }
                val rightAntlers = Path().apply {
                    moveTo(w * 0.58f, h * 0.54f)
                    lineTo(w * 0.80f, h * 0.36f)
                    lineTo(w * 0.86f, h * 0.14f)
                    moveTo(w * 0.72f, h * 0.42f)
                    lineTo(w * 0.70f, h * 0.20f)
                }
                drawPath(leftAntlers, tint, style = lineStroke)
                drawPath(rightAntlers, tint, style = lineStroke)
                // The head is a closed trapezoid, 0.24w wide at 0.56h and narrowing to 0.08w at
                // 0.88h.
                val head = Path().apply {
                    moveTo(w * 0.38f, h * 0.56f)
                    lineTo(w * 0.62f, h * 0.56f)
                    lineTo(w * 0.54f, h * 0.88f)
                    lineTo(w * 0.46f, h * 0.88f)
                    close()
                }
                drawPath(head, tint, style = lineStroke)
            }
            AreaFeatureBadge.FISHING -> {
                // Simple fish outline.
                val fish = Path().apply {
                    // The body is two quadratic curves between 0.88w and 0.30w, with control
                    // points at 0.18h and 0.82h, so the outline is symmetric about mid-height. The
                    // tail triangle starts at the body's left end, and the filled eye has a radius
                    // of 0.055w.
                    moveTo(w * 0.88f, h * 0.50f)
                    quadraticTo(w * 0.62f, h * 0.18f, w * 0.30f, h * 0.50f)
                    quadraticTo(w * 0.62f, h * 0.82f, w * 0.88f, h * 0.50f)
                    moveTo(w * 0.30f, h * 0.50f)
                    lineTo(w * 0.12f, h * 0.28f)
                    lineTo(w * 0.12f, h * 0.72f)
                    close()
                }
                drawPath(fish, tint, style = lineStroke)
                drawCircle(tint, radius = w * 0.055f, center = Offset(w * 0.70f, h * 0.45f))
            }
            AreaFeatureBadge.CAMPING -> {
                // The outer triangle is closed, while the inner opening is left as an open V that
                // rises from the base to 0.54h.
                val tent = Path().apply {
                    moveTo(w * 0.12f, h * 0.82f)
                    lineTo(w * 0.50f, h * 0.18f)
                    lineTo(w * 0.88f, h * 0.82f)
                    close()
                    moveTo(w * 0.38f, h * 0.82f)
                    lineTo(w * 0.50f, h * 0.54f)
                    lineTo(w * 0.62f, h * 0.82f)
                }
                drawPath(tent, tint, style = lineStroke)
            }
            AreaFeatureBadge.BOAT_ACCESS -> {
                // The hull is a closed trapezoid that is narrower at the bottom. The mast rises
                // from the deck at 0.54h up to 0.20h, and the sail edge returns to the mast at
                // 0.44h without closing the path.
                val hull = Path().apply {
                    moveTo(w * 0.14f, h * 0.54f)
                    lineTo(w * 0.86f, h * 0.54f)
                    lineTo(w * 0.74f, h * 0.72f)
                    lineTo(w * 0.26f, h * 0.72f)
                    close()
                    moveTo(w * 0.46f, h * 0.54f)
                    lineTo(w * 0.46f, h * 0.20f)
                    lineTo(w * 0.74f, h * 0.44f)
                    lineTo(w * 0.46f, h * 0.44f)
                }
                drawPath(hull, tint, style = lineStroke)
                // Two quadratic curves, with control points above and below 0.86h, form one
                // continuous wave from 0.12w to 0.88w.
                val wave = Path().apply {
                    moveTo(w * 0.12f, h * 0.86f)
                    quadraticTo(w * 0.31f, h * 0.78f, w * 0.50f, h * 0.86f)
                    quadraticTo(w * 0.69f, h * 0.94f, w * 0.88f, h * 0.86f)
                }
                drawPath(wave, tint, style = lineStroke)
            }
            AreaFeatureBadge.PARKING -> {
                // The rounded frame is inset 0.12 on every side, since 0.12 + 0.76 = 0.88, and its
                // corner radius is 0.16w.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.12f, h * 0.12f),
                    size = Size(w * 0.76f, h * 0.76f),
                    cornerRadius = CornerRadius(w * 0.16f),
                    style = lineStroke,
                )
                // The stem rises from 0.72h to 0.30h. The bowl then reaches out to 0.70w at 0.43h
                // through two quadratics and returns to the stem at 0.56h, leaving that last
                // junction open.
                val letterP = Path().apply {
                    moveTo(w * 0.38f, h * 0.72f)
                    lineTo(w * 0.38f, h * 0.30f)
                    lineTo(w * 0.56f, h * 0.30f)
                    quadraticTo(w * 0.70f, h * 0.30f, w * 0.70f, h * 0.43f)
                    quadraticTo(w * 0.70f, h * 0.56f, w * 0.56f, h * 0.56f)
                    lineTo(w * 0.38f, h * 0.56f)
                }
                drawPath(letterP, tint, style = lineStroke)
            }
            AreaFeatureBadge.BIRD_WATCHING -> {
                // One closed outline: a back curve from the tail at (0.16, 0.74), a beak point out
                // at 0.90w, and a belly curve back to 0.36w, after which close() returns to the
                // tail. Two short leg lines hang from the 0.74h baseline.
                val bird = Path().apply {
                    moveTo(w * 0.16f, h * 0.74f)
                    quadraticTo(w * 0.34f, h * 0.34f, w * 0.60f, h * 0.28f)
                    quadraticTo(w * 0.76f, h * 0.24f, w * 0.78f, h * 0.38f)
                    lineTo(w * 0.90f, h * 0.40f)
                    lineTo(w * 0.76f, h * 0.48f)
                    quadraticTo(w * 0.70f, h * 0.74f, w * 0.36f, h * 0.74f)
                    close()
                }
                drawPath(bird, tint, style = lineStroke)
                drawLine(tint, Offset(w * 0.48f, h * 0.74f), Offset(w * 0.46f, h * 0.88f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.60f, h * 0.74f), Offset(w * 0.62f, h * 0.88f), stroke, StrokeCap.Round)
            }
            AreaFeatureBadge.BIKING -> {
                // The wheel radius comes from the width alone, so on a non-square canvas the
                // wheels stay circular while every other point stretches. On a square canvas,
                // wheels centered at 0.25w and 0.75w span 0.06–0.44 and 0.56–0.94 and do not
                // touch.
                val wheelR = w * 0.19f
                drawCircle(tint, radius = wheelR, center = Offset(w * 0.25f, h * 0.68f), style = lineStroke)
                drawCircle(tint, radius = wheelR, center = Offset(w * 0.75f, h * 0.68f), style = lineStroke)
                // Three subpaths: the top tube from the rear hub to the front hub, the seat tube
                // down to (0.50, 0.68) and back to the rear hub, and a short horizontal stroke at
                // 0.26h that is not connected to the frame.
                val frame = Path().apply {
                    moveTo(w * 0.25f, h * 0.68f)
                    lineTo(w * 0.44f, h * 0.40f)
                    lineTo(w * 0.68f, h * 0.40f)
                    lineTo(w * 0.75f, h * 0.68f)
                    moveTo(w * 0.44f, h * 0.40f)
                    lineTo(w * 0.50f, h * 0.68f)
                    lineTo(w * 0.25f, h * 0.68f)
                    moveTo(w * 0.62f, h * 0.26f)
                    lineTo(w * 0.74f, h * 0.26f)
                }
                drawPath(frame, tint, style = lineStroke)
            }
            AreaFeatureBadge.HORSEBACK_RIDING -> {
                // An open arch rises from (0.26, 0.82), peaks at 0.18h through two quadratics and
                // comes down to 0.74w. The two following lines add flat feet at both open ends at
                // 0.82h.
                val shoe = Path().apply {
                    moveTo(w * 0.26f, h * 0.82f)
                    lineTo(w * 0.22f, h * 0.52f)
                    quadraticTo(w * 0.22f, h * 0.18f, w * 0.50f, h * 0.18f)
                    quadraticTo(w * 0.78f, h * 0.18f, w * 0.78f, h * 0.52f)
                    lineTo(w * 0.74f, h * 0.82f)
                }
                drawPath(shoe, tint, style = lineStroke)
                drawLine(tint, Offset(w * 0.20f, h * 0.82f), Offset(w * 0.34f, h * 0.82f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.66f, h * 0.82f), Offset(w * 0.80f, h * 0.82f), stroke, StrokeCap.Round)
            }
            AreaFeatureBadge.SHOOTING_RANGE -> {
                // Three concentric shapes on the center: outlined rings with radii 0.38w and
                // 0.20w, and a filled dot with radius 0.06w.
                val center = Offset(w * 0.50f, h * 0.50f)
                drawCircle(tint, radius = w * 0.38f, center = center, style = lineStroke)
                drawCircle(tint, radius = w * 0.20f, center = center, style = lineStroke)
                drawCircle(tint, radius = w * 0.06f, center = center)
            }
            AreaFeatureBadge.RESTROOMS -> {
                // The center divider uses 0.8 times the normal stroke width and spans 0.16h to
                // 0.86h.
                drawLine(tint, Offset(w * 0.50f, h * 0.16f), Offset(w * 0.50f, h * 0.86f), stroke * 0.8f, StrokeCap.Round)
                // Male figure
                drawCircle(tint, radius = w * 0.09f, center = Offset(w * 0.26f, h * 0.24f))
                drawLine(tint, Offset(w * 0.26f, h * 0.36f), Offset(w * 0.26f, h * 0.84f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.16f, h * 0.48f), Offset(w * 0.36f, h * 0.48f), stroke, StrokeCap.Round)
                // Female figure (skirt hint)
                drawCircle(tint, radius = w * 0.09f, center = Offset(w * 0.74f, h * 0.24f))
                // The dress is a closed triangle from the neck at 0.36h to a hem at 0.68h. A
                // single line below the hem reaches 0.84h, level with the other figure's body
                // line.
                val dress = Path().apply {
                    moveTo(w * 0.74f, h * 0.36f)
                    lineTo(w * 0.62f, h * 0.68f)
                    lineTo(w * 0.86f, h * 0.68f)
                    close()
                }
                drawPath(dress, tint, style = lineStroke)
                drawLine(tint, Offset(w * 0.74f, h * 0.68f), Offset(w * 0.74f, h * 0.84f), stroke, StrokeCap.Round)
            }
            AreaFeatureBadge.PICNIC -> {
                // The top line spans 0.18w–0.82w at 0.30h, and the lower line is wider at
                // 0.10w–0.90w at 0.58h. The two legs start at 0.34w and 0.66w on the top line and
                // splay outward to 0.84h, crossing the lower line.
                drawLine(tint, Offset(w * 0.18f, h * 0.30f), Offset(w * 0.82f, h * 0.30f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.10f, h * 0.58f), Offset(w * 0.90f, h * 0.58f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.34f, h * 0.30f), Offset(w * 0.20f, h * 0.84f), stroke, StrokeCap.Round)
                drawLine(tint, Offset(w * 0.66f, h * 0.30f), Offset(w * 0.80f, h * 0.84f), stroke, StrokeCap.Round)
            }
        }
    }
}
