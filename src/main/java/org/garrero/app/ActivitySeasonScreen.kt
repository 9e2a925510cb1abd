/*
 * Builds the hunting or fishing season screen, which has a dates tab listing upcoming seasons from
 * a catalog and a find-areas tab that searches areas by text and an optional radius. The records
 * come already decoded (SeasonCatalog.kt reads the catalog text), are narrowed and ordered by
 * upcomingSeasons against a "today" string from currentMissouriDate, and shown as date cards
 * whose dates go through formatSeasonDate. A season with an area match can switch the screen
 * into find-areas mode filtered to that season's area IDs. Area queries rerun in a coroutine
 * whenever the query, radius, location fix or catalog revision changes.
 */
package org.garrero.app

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps only records of the given kind that have not ended and whose year is not before today's
 * year. Comparing yyyy-MM-dd strings works because they are zero-padded, so text order matches
 * date order: with today "2024-04-02", an endDate of "2024-03-31" is dropped. Records without a
 * start date sort last through a far-future fallback, and ties are broken by id.
 */
internal fun upcomingSeasons(records: List<SeasonRecord>, kind: String, today: String): List<SeasonRecord> =
    records
        .filter { it.kind == kind && (it.window.endDate?.let { end -> end >= today } ?: true) && (it.window.year?.let { year -> year >= today.substringBefore('-').toInt() } ?: true) }
        .sortedWith(compareBy<SeasonRecord>({ it.window.startDate ?: "9999-12-31" }, { it.id }))

@Composable
fun ActivitySeasonScreen(kind: ActivityFilter, records: List<SeasonRecord>, today: String, catalogRevision: String?, catalogLoading: Boolean, bottomPadding: Dp, queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>, onOpenArea: (String) -> Unit, lastSeasonCheck: Long? = null, seasonCheckEnabled: Boolean = true, seasonStatus: SeasonRefreshStatus = SeasonRefreshStatus.Idle, onCheckSeasons: () -> Unit = {}, areaMatches: List<SeasonAreaMatch> = emptyList()) {
    val isHunting = kind == ActivityFilter.HUNTING
    val title = stringResource(if (isHunting) R.string.nav_hunting else R.string.nav_fishing)
    // Saveable state survives configuration changes. The query results and the link error below
    // use plain remember and are reset when the screen is recreated.
    var findAreas by rememberSaveable { mutableStateOf(false) }
    var selectedSeasonId by rememberSaveable { mutableStateOf<String?>(null) }
    val areaQueryState = rememberSaveable { mutableStateOf("") }
    var areaQuery by areaQueryState
    val radiusState = rememberSaveable { mutableStateOf<Int?>(null) }
    val radius by radiusState
    val approximateDismissed = rememberSaveable { mutableStateOf(false) }
    var nativeResults by remember { mutableStateOf<List<SeasonAreaResult>?>(null) }
    val seasonLinkError = remember { mutableStateOf(false) }
    // Location is requested only while find-areas mode is on and a radius is set.
    val locationController = rememberCatalogLocationController(findAreas && radius != null)
    val fix = (locationController.state as? ListLocationState.Active)?.fix
    val keyboard = LocalSoftwareKeyboardController.current
    val uriHandler = LocalUriHandler.current
    val focusRequester = remember { FocusRequester() }
    val datesListState = rememberLazyListState()
    val areasListState = rememberLazyListState()
    val upcoming = remember(records, kind, today) { upcomingSeasons(records, kind.tag, today) }
    // Match entries are kept only for seasons still in the upcoming list and are keyed by
    // seasonId. If several entries share a seasonId, the last one wins.
    val activeMatches = remember(upcoming, areaMatches) { areaMatches.filter { match -> upcoming.any { match.matches(it) } }.associateBy { it.seasonId } }
    // A saved selection whose season is no longer upcoming resolves to null, so no season filter
    // is applied.
    val selectedMatch = selectedSeasonId?.let(activeMatches::get)
    val selectedSeason = selectedMatch?.let { match -> upcoming.first { it.id == match.seasonId } }
    // Jumps the areas list to the top whenever a different season is selected.
    LaunchedEffect(selectedMatch?.seasonId) { if (selectedMatch != null) areasListState.scrollToItem(0) }
    // A change to any key cancels the running effect and starts it again, so the delay below acts
    // as a debounce. Without a catalog revision the effect exits early and the previous results
    // stay.
    LaunchedEffect(findAreas, catalogRevision, areaQuery, radius, fix) {
        if (!findAreas || catalogRevision == null) return@LaunchedEffect
        // Short debounce while the user is typing a query.
        if (areaQuery.isNotBlank()) delay(120)
        val filters = CatalogFilterState(radiusMiles = radius, activities = setOf(kind))
        nativeResults = withContext(Dispatchers.IO) { activitySeasonScreenQueryAreas(queryAreas, filters, fix, areaQueryState) }
    }

    fun setRadius(miles: Int?) = setRadius(locationController, radiusState, approximateDismissed, miles)

    Column(Modifier.fillMaxSize().statusBarsPadding().displayCutoutPadding()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.semantics { heading() })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Leaving search mode hides the keyboard so it does not stay open over the dates
                // list.
                CatalogFilterChip(stringResource(R.string.season_dates), !findAreas, { keyboard?.hide(); findAreas = false })
                CatalogFilterChip(stringResource(R.string.season_find_areas), findAreas, { findAreas = true })
            }
            if (findAreas) {
                CompactSearchField(
                    areaQuery, stringResource(R.string.area_search_clear),
                    MaterialTheme.colorScheme.outline, focusRequester, { areaQuery = it }, {
                        keyboard?.hide()
                    },
                    Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.area_search_supporting), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The chip toggles between a 25-mile radius and no radius.
                CatalogFilterChip(radius?.let { stringResource(R.string.programs_near_radius, it) } ?: stringResource(R.string.catalog_filter_near_me), radius != null, { setRadius(if (radius == null) DEFAULT_PROXIMITY_RADIUS_MILES else null) })
            }
        }
        // Each tab keeps its own list state, so each tab keeps its scroll position when the user
        // switches.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            state = if (findAreas) areasListState else datesListState,
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = bottomPadding + 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (!findAreas) {
                item("season-source") {
                    SeasonSourceItem(
                        uriHandler, if (isHunting) "https://mdc.mo.gov/hunting-trapping/seasons" else "https://mdc.mo.gov/fishing/seasons",
                        lastSeasonCheck, records, onCheckSeasons, seasonCheckEnabled, seasonStatus,
                        seasonLinkError,
                    )(this)
                }
                if (upcoming.isEmpty()) item("no-dates") { NoDatesItem() }
                items(upcoming.size, key = { upcoming[it].id }) { index ->
                    val season = upcoming[index]
                    SeasonDateCard(
                        season, SeasonSourceOpenAction(season, uriHandler, seasonLinkError),
                        activeMatches[season.id]?.let { { keyboard?.hide(); selectedSeasonId = season.id; findAreas = true } },
                    )
                }
            } else {
                selectedSeason?.let { seasonItem ->
                    item("season-area-filter") {
                        SeasonAreaFilterItem(seasonItem, selectedMatch,
                            SeasonSourceOpenAction(seasonItem, uriHandler, seasonLinkError), { selectedSeasonId = it }, seasonLinkError.value)
                    }
                }
                if (radius != null) {
                    item("activity-radius") {
                        SeasonRadiusItem(locationController, radiusState, approximateDismissed)
                    }
                }
                // With a selected match, results are limited to that match's area IDs. Otherwise
                // all results are shown, and results that have not loaded yet count as an empty
                // list.
                val visibleAreas = selectedMatch?.let { match -> (nativeResults ?: emptyList()).filter { match.areaIds.contains(it.id) } } ?: nativeResults ?: emptyList()
                // The empty-state item also covers the case where no catalog revision is loaded
                // yet, and it receives enough context to explain which condition applies.
                if (catalogRevision == null || visibleAreas.isEmpty()) item("no-activity-areas") {
                    NoActivityAreasItem(catalogLoading, catalogRevision,
                        selectedMatch, areaQuery, radius, nativeResults,
                        { setRadius(it) },
                    )
                } else items(visibleAreas.size, key = { visibleAreas[it].id }) { index ->
                    val result = visibleAreas[index]
                    SeasonAreaItem(result) { keyboard?.hide(); onOpenArea(result.id) }
                }
            }
        }
    }
}

// Only official MDC pages are opened; a failed launch shows the link error.
internal fun activitySeasonScreenOpenMdc(uriHandler: UriHandler, linkError: MutableState<Boolean>, url: String) {
    val target = Uri.parse(url)
    if (target.scheme != "https" || target.host != "mdc.mo.gov") return
    linkError.value = try {
        uriHandler.openUri(url)
        false
    } catch (e: ActivityNotFoundException) {
        true
    } catch (e: IllegalArgumentException) {
        true
    }
}

// Consent is cleared whenever the radius changes. Location starts only when the radius goes
// from unset to set, so moving between radii does not restart it.
internal fun setRadius(controller: CatalogLocationController, radius: MutableState<Int?>, dismissApproximate: MutableState<Boolean>, miles: Int?) {
    val wasActive = radius.value != null
    radius.value = miles
    dismissApproximate.value = false
    if (miles == null) controller.onStopLocation() else if (!wasActive) controller.onStartLocation()
}

@Composable
private fun SeasonDateCard(season: SeasonRecord, onOpenMdc: () -> Unit, onFindAreas: (() -> Unit)?) {
    val start = season.window.startDate?.let(::formatSeasonDate)
    val finish = season.window.endDate?.let(::formatSeasonDate)
    // A year-round window takes precedence over any dates. A start equal to the end shows as a
    // single date, and a one-sided window uses the start-only or end-only text.
    val dateLabel = when {
        season.window.kind == "yearRound" -> stringResource(R.string.season_year_round)
        start != null && finish != null -> if (start == finish) start else stringResource(R.string.season_range, start, finish)
        start != null -> stringResource(R.string.season_start_only, start)
        finish != null -> stringResource(R.string.season_end_only, finish)
        else -> stringResource(R.string.season_dates_unknown)
    }
    // A missing scope label falls back to the statewide text only when the scope kind is
    // "statewide".
    val scopeLabel = season.scope.label ?: stringResource(if (season.scope.kind == "statewide") R.string.season_scope_statewide else R.string.season_scope_unknown)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(season.title, style = MaterialTheme.typography.titleMedium)
            season.segment?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(dateLabel, style = MaterialTheme.typography.bodyLarge)
            Text(scopeLabel, style = MaterialTheme.typography.bodyMedium)
            // Only the date part before 'T' in the verifiedAt timestamp is kept, so it can be
            // formatted like the season dates.
            Text(stringResource(R.string.season_verified, formatSeasonDate(season.source.verifiedAt.substringBefore('T'))), style = MaterialTheme.typography.bodySmall)
            onFindAreas?.let { OutlinedButton(onClick = it, modifier = Modifier.sizeIn(minHeight = 48.dp)) { FindAreasLabel() } }
            // The button's spoken description includes the season title and date label so that
            // screen readers can tell the cards apart.
            val seasonDescription = stringResource(R.string.season_details_cd, season.title, dateLabel)
            TextButton(onClick = onOpenMdc, modifier = Modifier.sizeIn(minHeight = 48.dp).semantics { contentDescription = seasonDescription }) { OpenMdcLabel() }
        }
    }
}
