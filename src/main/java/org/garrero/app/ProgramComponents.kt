/*
 * Renders program listings as Compose cards: a small badge saying an area has programs planned, a
 * full program card, and an area section that lists upcoming programs and collapses to three.
 * ProgramCard turns a ProgramListItem into a date line, a title, a location line and a
 * registration pill, and can add an area link, link buttons and an error message. The pill's label
 * and colours come from registrationPillPresentation. The icons are small Canvas drawings whose
 * shapes are fractions of the canvas size, and they are hidden from accessibility services.
 * ProgramCard opens external links through an optional caller callback, and otherwise through an
 * ACTION_VIEW intent.
 */
package org.garrero.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Compact pill that tells the user programs are planned. Its colours come from fixed values chosen
 * by the system dark-mode flag, not from MaterialTheme.colorScheme, so it follows the system
 * setting even if the app theme differs. The calendar icon and the label share textColor, so the
 * two always match.
 */
@Composable
fun ProgramsPlannedBadge(modifier: Modifier = Modifier) {
    val isDark = isSystemInDarkTheme()
    val fillColor = Color(if (isDark) 0xFF243B30 else 0xFFE0EDE6)
    val borderColor = Color(if (isDark) 0xFF4C7A63 else 0xFF8CB5A0)
    val textColor = Color(if (isDark) 0xFFADE0C4 else 0xFF235343)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = fillColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is 14dp, so its 1.4dp strokes are drawn at a fixed thickness, not scaled
            // with the icon.
            ProgramCalendarIcon(
                color = textColor,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = stringResource(R.string.area_card_programs_planned),
                color = textColor,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Card for one program. The caller supplies the current time, so the in-progress marker and date
 * text change only when a new nowEpochMs is passed in. onOpenArea gets the program's areaId. If
 * onLaunchExternalUrl is non-null, it decides how links open and returns whether the launch
 * worked. county and distanceMiles add extra lines under the location only when they are non-null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProgramCard(
    program: ProgramListItem,
    nowEpochMs: Long,
    showAreaLink: Boolean,
    onOpenArea: (String) -> Unit = {},
    onLaunchExternalUrl: ((Uri) -> Boolean)? = null,
    county: String? = null,
    distanceMiles: Double? = null,
) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // The border and the tonal fill of the area link also use the system dark-mode flag. The
    // card's container colour comes from the theme surface.
    val borderColor = Color(if (isDark) 0xFF31483B else 0xFFC5D3C9)
    val tonalCardColor = Color(if (isDark) 0xFF16241D else 0xFFF6F9F5)
    // Worked out once per composition and used for both the leading marker and the date-text cache
    // key.
    val inProgress = program.isInProgressAt(nowEpochMs)
    // Keyed on both times, now and inProgress, so the formatted text is rebuilt when any of them
    // changes and is reused across other recompositions.
    val dateTimeText = remember(
        program.startAtEpochMs,
        program.endAtEpochMs,
        nowEpochMs,
        inProgress,
    ) {
        formatProgramDateTime(program.startAtEpochMs, program.endAtEpochMs, nowEpochMs, inProgress)
    }
    // Not remembered: it is rebuilt on every recomposition from the two status strings and the
    // theme flag.
    val pill = registrationPillPresentation(program.registrationRequirement, program.registrationAvailability, isDark)
    // validatedHttpsUrl gives back null when the source URL does not pass, and then the More info
    // button is not shown.
    val moreInfoHttps = remember(program.sourceUrl) {
        validatedHttpsUrl(program.sourceUrl)
    }
    // The register URL is only looked at when hasDistinctRegisterUrl is true, so a card never
    // shows two buttons for the same link. The keys include sourceUrl and registrationRequirement
    // as well as registrationUrl, so the cached value is rebuilt when any of them changes.
    val registerHttps = remember(program.sourceUrl, program.registrationUrl, program.registrationRequirement) {
        if (program.hasDistinctRegisterUrl) validatedHttpsUrl(program.registrationUrl) else null
    }
    // Keyed on program.id, so a card reused for another program starts without the error message.
    var launchFailed by remember(program.id) { mutableStateOf(false) }

    // Uses the supplied launcher when present, otherwise falls back to an ACTION_VIEW intent.
    fun openExternalUrl(rawUrl: String) {
        // If the string does not become an https Uri, the function returns early and launchFailed
        // keeps its earlier value.
        val uri = asHttpsUri(rawUrl) ?: return
        // The caller's launcher decides success. A false result shows the same error as a failed
        // intent.
        val ok = if (onLaunchExternalUrl != null) {
            onLaunchExternalUrl(uri)
        } else {
            // ActivityNotFoundException (no app can handle the link) and SecurityException both
            // count as failure, not a crash.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            }
        }
        // Set on every attempt, so a later successful launch hides an error shown by an earlier
        // failed one.
        launchFailed = !ok
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Merging descendants makes screen readers read the date, title, location and pill as
            // one item.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // An in-progress program gets a dot plus a label, both in one shared accent
                    // colour. Otherwise a plain calendar label comes before the date text.
                    if (inProgress) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .background(
                                        if (isDark) Color(0xFFB89530) else Color(0xFF9A7210),
                                        CircleShape,
                                    ),
                            )
                            Text(
                                text = stringResource(R.string.program_happening_now),
                                color = if (isDark) Color(0xFFB89530) else Color(0xFF9A7210),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    } else {
                        Text(
                            text = stringResource(R.string.program_calendar_cd),
                            color = if (isDark) Color(0xFF9C8E8F) else Color(0xFF5B5558),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Text(
                        text = dateTimeText,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Text(
                    text = program.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Only "online" gets the online icon. Any other locationKind, including unknown
                // values, shows the pin icon.
                val isOnline = program.locationKind == "online"
                val venueName = program.locationName
                // Example: kind "onsite" with locationName "  " is blank, so it shows the
                // unknown-location string. Kind "online" with a blank name shows the generic
                // online string, and with a name shows the detail string built from that name.
                val displayText = when (program.locationKind) {
                    "online" -> if (!venueName.isNullOrBlank()) {
                        stringResource(R.string.program_location_online_detail, venueName)
                    } else {
                        stringResource(R.string.program_location_online)
                    }
                    "onsite" -> venueName?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.program_location_unknown)
                    else -> stringResource(R.string.program_location_unknown)
                }
                // A location is concrete when it names a real place: online always counts, and
                // onsite counts only with a non-blank venue. Non-concrete text is drawn in
                // onSurfaceVariant and its icon at 85% alpha.
                val isConcrete = when (program.locationKind) {
                    "online" -> true
                    "onsite" -> !venueName.isNullOrBlank()
                    else -> false
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val iconTint = if (isConcrete) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f)
                    }
                    if (isOnline) {
                        ProgramOnlineIcon(color = iconTint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
                    } else {
                        ProgramLocationPinIcon(color = iconTint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = displayText,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (isConcrete) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                        // The county text is shown as given. An empty string still takes up a line
                        // because only null is skipped.
                        if (county != null) {
                            Text(
                                text = county,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (distanceMiles != null) {
                            Text(
                                text = formatProximityDistanceLabel(distanceMiles),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The pill is inside the merged column, so its label is read together with the
                // rest of the program details.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = pill.fillColor,
                    border = BorderStroke(1.dp, pill.borderColor),
                ) {
                    Text(
                        text = stringResource(pill.textResId),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = pill.textColor,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The link needs three things: the caller allows it, an areaId, and a non-blank
            // areaName. AreaUpcomingProgramsSection always passes false, since the user is already
            // looking at that area.
            val canOpenArea = showAreaLink && program.areaId != null && !program.areaName.isNullOrBlank()
            if (canOpenArea) {
                val area = program.areaId
                val areaCd = stringResource(R.string.program_open_area_cd, program.areaName)
                // The semantics block sets the Button role and a description built from the area
                // name. Because of that, a screen reader speaks that description instead of the
                // raw child text.
                Surface(
                    onClick = { onOpenArea(area) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .semantics(mergeDescendants = true) {
                            role = Role.Button
                            contentDescription = areaCd
                        },
                    shape = RoundedCornerShape(10.dp),
                    color = tonalCardColor,
                    border = BorderStroke(1.dp, borderColor),
                ) {
                    ProgramCardRow(program)
                }
            }
            // The link row is left out completely when neither URL passed validation. When both
            // pass, More info comes before Register.
            if (registerHttps != null || moreInfoHttps != null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons go through openExternalUrl, so a failure in either one shows
                    // the shared error text below.
                    if (moreInfoHttps != null) {
                        OutlinedButton(
                            onClick = { openExternalUrl(moreInfoHttps) },
                            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            Text(stringResource(R.string.program_action_more_info))
                            ExternalLinkIcon(
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                            )
                        }
                    }
                    if (registerHttps != null) {
                        OutlinedButton(
                            onClick = { openExternalUrl(registerHttps) },
                            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            Text(stringResource(R.string.program_action_register))
                            ExternalLinkIcon(
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                            )
                        }
                    }
                }
            }
            // A polite live region, so screen readers announce the message when it appears without
            // cutting off current speech.
            if (launchFailed) {
                Text(
                    text = stringResource(R.string.area_link_unavailable),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
    }
}

/**
 * Maps the registration requirement and availability strings to a label resource and a fill,
 * border and text colour. requirement "notRequired" ignores availability. "required" and any other
 * requirement each branch on "open", "full" and "closed", and fall back to an unknown label.
 * Example: "required" with "waitlist" gives the required-unknown label with the muted palette.
 */
@Composable
private fun registrationPillPresentation(
    requirement: String,
    availability: String,
    isDark: Boolean,
): RegistrationPillPresentation {
    // In the positive palette, the border and text use the same value for each theme.
    val positiveFill = if (isDark) Color(0xFF243B30) else Color(0xFFE0EDE6)
    val positiveBorder = if (isDark) Color(0xFFADE0C4) else Color(0xFF235343)
    val positiveText = if (isDark) Color(0xFFADE0C4) else Color(0xFF235343)
    val neutralForestFill = if (isDark) Color(0xFF25382E) else Color(0xFFEEF4F0)
    val neutralForestBorder = if (isDark) Color(0xFF395244) else Color(0xFFD2DFD7)
    val neutralForestText = if (isDark) Color(0xFFC4DDD0) else Color(0xFF2F4D3F)
    // The muted fill is the same value as the neutral fill. Only the border and text tell closed
    // and unknown states apart from not-required.
    val mutedFill = if (isDark) Color(0xFF25382E) else Color(0xFFEEF4F0)
    val mutedBorder = if (isDark) Color(0xFF31483B) else Color(0xFFC5D3C9)
    val mutedText = if (isDark) Color(0xFFB7CCBF) else Color(0xFF4B6356)
    val cautionFill = if (isDark) Color(0xFF27241A) else Color(0xFFFDF7EA)
    val cautionBorder = if (isDark) Color(0xFFC49A4B) else Color(0xFFC9953B)
    val cautionText = if (isDark) Color(0xFFEED08E) else Color(0xFF7A4E00)
    // "open" always uses the positive palette and "full" always uses caution. "closed" and any
    // unrecognised availability both use muted, whatever the requirement.
    return when (requirement) {
        "notRequired" ->
            RegistrationPillPresentation(
                R.string.program_reg_not_required,
                neutralForestFill,
                neutralForestBorder,
                neutralForestText,
            )
        "required" ->
            when (availability) {
                "open" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_required_open,
                        positiveFill,
                        positiveBorder,
                        positiveText,
                    )
                "full" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_required_full,
                        cautionFill,
                        cautionBorder,
                        cautionText,
                    )
                "closed" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_required_closed,
                        mutedFill,
                        mutedBorder,
                        mutedText,
                    )
                else ->
                    RegistrationPillPresentation(
                        R.string.program_reg_required_unknown,
                        mutedFill,
                        mutedBorder,
                        mutedText,
                    )
            }
        else ->
            when (availability) {
                "open" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_unknown_open,
                        positiveFill,
                        positiveBorder,
                        positiveText,
                    )
                "full" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_unknown_full,
                        cautionFill,
                        cautionBorder,
                        cautionText,
                    )
                "closed" ->
                    RegistrationPillPresentation(
                        R.string.program_reg_unknown_closed,
                        mutedFill,
                        mutedBorder,
                        mutedText,
                    )
                else ->
                    RegistrationPillPresentation(
                        R.string.program_reg_unknown_unknown,
                        mutedFill,
                        mutedBorder,
                        mutedText,
                    )
            }
    }
}

/**
 * Lists an area's upcoming programs under a count-and-date subtitle. The caller owns showAll and
 * flips it through onToggleShowAll.
 */
@Composable
fun AreaUpcomingProgramsSection(
    programs: List<ProgramListItem>,
    verifiedAt: String?,
    nowEpochMs: Long,
    showAll: Boolean,
    onToggleShowAll: () -> Unit,
    onLaunchExternalUrl: ((Uri) -> Boolean)? = null,
) {
    // An empty list draws nothing, not even the subtitle.
    if (programs.isEmpty()) return
    val countText = pluralStringResource(R.plurals.area_programs_count, programs.size, programs.size)
    // listingDate can give back null. The subtitle then uses the no-date form with only the count.
    val verifiedDate = remember(verifiedAt) { listingDate(verifiedAt) }
    // Example: with 5 programs and showAll false, 3 cards are shown. With showAll true, or with 3
    // or fewer programs, all of them are shown.
    val visible = if (!showAll && programs.size > 3) {
        programs.take(3)
    } else {
        programs
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = if (verifiedDate != null) {
                stringResource(R.string.area_upcoming_programs_subtitle, countText, verifiedDate)
            } else {
                stringResource(R.string.area_upcoming_programs_subtitle_no_date, countText)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Area links are turned off because these cards are already shown inside their area.
        visible.forEach { program ->
            ProgramCard(
                program = program,
                nowEpochMs = nowEpochMs,
                showAreaLink = false,
                onLaunchExternalUrl = onLaunchExternalUrl,
            )
        }
        // The toggle appears only above three programs. With exactly 3 there is nothing to expand,
        // so no button is shown. Its label gives the full count when collapsed, or the show-fewer
        // text when expanded.
        if (programs.size > 3) {
            OutlinedButton(
                onClick = onToggleShowAll,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text(
                    if (showAll) {
                        stringResource(R.string.area_upcoming_programs_show_fewer)
                    } else {
                        stringResource(R.string.area_upcoming_programs_show_all, programs.size)
                    },
                )
            }
        }
    }
}

/**
 * Decorative calendar drawn with lines and a rounded rectangle. clearAndSetSemantics with an empty
 * block removes it from the accessibility tree.
 */
@Composable
private fun ProgramCalendarIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        val width = size.width
        val height = size.height
        // The stroke width is in dp and converted to pixels, so lines keep one thickness at any
        // icon size.
        val strokeWidth = 1.4.dp.toPx()
        // Two short binding rings at 34% and 66% of the width, running from 14% to 28% of the
        // height. They overlap the top edge of the body, which starts at 24%.
        drawLine(
            color = color,
            start = Offset(width * 0.34f, height * 0.14f),
            end = Offset(width * 0.34f, height * 0.28f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(width * 0.66f, height * 0.14f),
            end = Offset(width * 0.66f, height * 0.28f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // The body spans 14% to 86% of the width and 24% to 86% of the height. On a 14dp icon that
        // is about 10.1dp by 8.7dp.
        drawRoundRect(
            color = color,
            topLeft = Offset(width * 0.14f, height * 0.24f),
            size = Size(width * 0.72f, height * 0.62f),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            style = Stroke(width = strokeWidth),
        )
        // A header divider at 44% of the height, running between the body's side edges.
        drawLine(
            color = color,
            start = Offset(width * 0.14f, height * 0.44f),
            end = Offset(width * 0.86f, height * 0.44f),
            strokeWidth = strokeWidth,
        )
    }
}

/**
 * Decorative map pin: a closed teardrop outline with a filled centre dot.
 */
@Composable
private fun ProgramLocationPinIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        val width = size.width
        val height = size.height
        val strokeWidth = 1.5.dp.toPx()
        // The path starts at the bottom tip (50%, 88%). It curves up the left side to the top at
        // (50%, 12%), then mirrors down the right side back to the tip. close() joins the ends.
        val path = Path().apply {
            moveTo(width * 0.5f, height * 0.88f)
            quadraticTo(width * 0.2f, height * 0.58f, width * 0.2f, height * 0.4f)
            cubicTo(width * 0.2f, height * 0.22f, width * 0.34f, height * 0.12f, width * 0.5f, height * 0.12f)
            cubicTo(width * 0.66f, height * 0.12f, width * 0.8f, height * 0.22f, width * 0.8f, height * 0.4f)
            quadraticTo(width * 0.8f, height * 0.58f, width * 0.5f, height * 0.88f)
            close()
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = strokeWidth, join = StrokeJoin.Round),
        )
        // The dot radius is 10% of the width, so on the 16dp icon it is 1.6dp, centred at 40% of
        // the height.
        drawCircle(
            color = color,
            radius = width * 0.1f,
            center = Offset(width * 0.5f, height * 0.4f),
        )
    }
}

/**
 * Decorative globe drawn as a circle with an equator line and a narrow oval as the meridian. The
 * radius uses only the width, so the shapes line up only on a square canvas.
 */
@Composable
private fun ProgramOnlineIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        val width = size.width
        val height = size.height
        val strokeWidth = 1.4.dp.toPx()
        // The radius is 36% of the width, so the circle's edge falls at 14% and 86%, where the
        // equator line starts and ends.
        drawCircle(
            color = color,
            radius = width * 0.36f,
            center = Offset(width * 0.5f, height * 0.5f),
            style = Stroke(width = strokeWidth),
        )
        drawLine(
            color = color,
            start = Offset(width * 0.14f, height * 0.5f),
            end = Offset(width * 0.86f, height * 0.5f),
            strokeWidth = strokeWidth,
        )
        // The meridian oval spans 34% to 66% of the width and 14% to 86% of the height, so its top
        // and bottom touch the circle.
        drawOval(
            color = color,
            topLeft = Offset(width * 0.34f, height * 0.14f),
            size = Size(width * 0.32f, height * 0.72f),
            style = Stroke(width = strokeWidth),
        )
    }
}

/**
 * Decorative tree: a filled triangle on top of a short round-capped trunk.
 */
@Composable
internal fun ProgramAreaPineIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        val width = size.width
        val height = size.height
        // The apex is at (50%, 12%) and the base runs from 18% to 82% of the width at 72% height,
        // which is where the trunk starts.
        val path = Path().apply {
            moveTo(width * 0.5f, height * 0.12f)
            lineTo(width * 0.82f, height * 0.72f)
            lineTo(width * 0.18f, height * 0.72f)
            close()
        }
        drawPath(path = path, color = color)
        // The trunk has a fixed 1.8dp stroke, drawn from the base of the triangle down to 88% of
        // the height.
        drawLine(
            color = color,
            start = Offset(width * 0.5f, height * 0.72f),
            end = Offset(width * 0.5f, height * 0.88f),
            strokeWidth = 1.8.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Decorative external-link mark: an arrow pointing to the top-right corner coming out of an open
 * box.
 */
@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        val width = size.width
        val height = size.height
        val strokeWidth = 1.5.dp.toPx()
        // The arrow shaft runs from (44%, 56%) up to the corner at (84%, 16%). The next two lines
        // start or end at that corner to form the arrowhead.
        drawLine(
            color = color,
            start = Offset(width * 0.44f, height * 0.56f),
            end = Offset(width * 0.84f, height * 0.16f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // Arrowhead arms run left to 56% of the width and down to 44% of the height. The round
        // caps hide the joins at the corner.
        drawLine(
            color = color,
            start = Offset(width * 0.56f, height * 0.16f),
            end = Offset(width * 0.84f, height * 0.16f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(width * 0.84f, height * 0.16f),
            end = Offset(width * 0.84f, height * 0.44f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // The box path is never closed. It runs from (44%, 24%) down the left side, across the
        // bottom and up to (76%, 56%), leaving the top-right open where the arrow leaves.
        val path = Path().apply {
            moveTo(width * 0.44f, height * 0.24f)
            lineTo(width * 0.18f, height * 0.24f)
            lineTo(width * 0.18f, height * 0.82f)
            lineTo(width * 0.76f, height * 0.82f)
            lineTo(width * 0.76f, height * 0.56f)
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
