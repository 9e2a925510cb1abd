/*
 * Renders a searchable, filterable list of upcoming programs from a ProgramsUiState, with a header
 * pinned above a LazyColumn and an optional modal filter sheet. The query and filters belong to
 * the caller and change only through the callbacks. The screen itself keeps just two saved flags:
 * whether the sheet is open, and whether the approximate-location warning was dismissed. When a
 * radius filter is set and a location fix is active, distances from the fix to each area are
 * computed once. They feed both the filtering step and every row, and the list body then switches
 * on the ui state.
 */
package org.garrero.app

import android.net.Uri
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The whole screen is one composable. Because Kotlin evaluates default arguments on every call, a
 * caller that omits nowEpochMs passes a new timestamp on each recomposition. That changes a key of
 * the filteredPrograms remember and forces the list to be filtered again.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProgramsScreen(
    uiState: ProgramsUiState,
    query: String,
    filters: ProgramsFilterState = ProgramsFilterState(),
    nowEpochMs: Long = System.currentTimeMillis(),
    listState: LazyListState = rememberLazyListState(),
    bottomContentPadding: Dp = 0.dp,
    applyBottomSafeDrawingPadding: Boolean = false,
    onQueryChange: (String) -> Unit,
    onToggleDateWindow: (ProgramDateWindow) -> Unit,
    onToggleLocationFilter: (ProgramLocationFilter) -> Unit,
    onToggleNoRegistrationOnly: () -> Unit,
    onClearFilters: () -> Unit,
    onOpenArea: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onRetryLoad: () -> Unit,
    onLaunchExternalUrl: ((Uri) -> Boolean)? = null,
    locationController: CatalogLocationController? = null,
    areas: Map<String, ProgramAreaLocation> = emptyMap(),
    onSelectRadius: (Int?) -> Unit = {},
) {
    // The controller can be null, so every hide call below uses a safe call and simply does
    // nothing when no keyboard controller is present.
    val keyboard = LocalSoftwareKeyboardController.current
    // The same requester instance goes to both the search field and the filtered-empty card, so
    // both refer to one focus target for the search box.
    val searchFocusRequester = remember { FocusRequester() }
    val isDark = isSystemInDarkTheme()
    // The border color is chosen from two fixed ARGB values by the system theme. It is reused for
    // the search field, the cards and, at 65% alpha, the divider under the header.
    val cardBorder = Color(if (isDark) 0xFF31483B else 0xFFC5D3C9)
    val title = stringResource(R.string.programs_title)
    val paneTitle = stringResource(R.string.programs_pane_title)
    val settingsCd = stringResource(R.string.catalog_settings_cd)
    val searchLabel = stringResource(R.string.programs_search_label)
    val clearQueryDescription = stringResource(R.string.programs_search_clear_cd)
    // Saved state keeps the sheet open across configuration changes and process recreation.
    var filterSheetOpen by rememberSaveable { mutableStateOf(false) }
    // Only set to true in this code, from the chips or the proximity item, so once dismissed the
    // warning stays hidden for the life of this saved state.
    val approximateWarningDismissedState = rememberSaveable { mutableStateOf(false) }
    var approximateWarningDismissed by approximateWarningDismissedState

    // A missing controller is treated as Off, which leaves fix null and turns off all distance
    // work.
    val locationState = locationController?.state ?: ListLocationState.Off
    // A fix exists only while the location state is Active; any other state yields null.
    val fix = (locationState as? ListLocationState.Active)?.fix
    // Active filters that are only set from the filter sheet.
    val sheetFilterCount = (if (filters.location != ProgramLocationFilter.ALL) 1 else 0) +
        (if (filters.noRegistrationRequiredOnly) 1 else 0)
    // This is null for Loading and Unavailable, which hides the search header and empties the
    // filtered list.
    val loaded = uiState as? ProgramsUiState.Loaded
    // areaId → miles from the active fix, only while the radius filter is on;
    // null otherwise.
    val radiusMiles = filters.radiusMiles
    // The key uses whether a radius is set, not its value, because the distances do not depend on
    // the radius. Switching from 5 to 10 miles keeps the cached map, while turning the radius on
    // or off, or getting a new fix, recomputes it.
    val distances = remember(areas, fix, radiusMiles != null) {
        if (radiusMiles != null && fix != null) programAreaDistances(areas, fix) else null
    }
    // The result is recomputed only when one of its inputs changes. When uiState is not Loaded,
    // the let returns null and orEmpty turns that into an empty list.
    val filteredPrograms = remember(loaded?.allUpcoming, query, filters, nowEpochMs, areas, distances) {
        loaded?.let {
            filterAndSortPrograms(
                it.allUpcoming,
                query,
                filters,
                nowEpochMs,
                areas,
                distances,
            )
        }.orEmpty()
    }
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // offset change.
    val listScrolled by remember { derivedStateOf { listState.canScrollBackward } }
    // A query made only of spaces counts as no text. For example, "  " trims to empty, so with no
    // filters active the total count form is shown.
    val hasActiveTextOrFilters = query.trim().isNotEmpty() || filters.isActive

    // With applyBottomSafeDrawingPadding, safe-drawing insets are applied on every side, including
    // the bottom. Otherwise only the top is inset for the status bar and display cutout, and the
    // bottom is left to bottomContentPadding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (applyBottomSafeDrawingPadding) Modifier.safeDrawingPadding() else Modifier.statusBarsPadding().displayCutoutPadding())
            .semantics { this.paneTitle = paneTitle },
    ) {
        // The header surface gets a 3dp shadow only once the list has scrolled, so it looks flat
        // at the top of the list.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.background,
            shadowElevation = if (listScrolled) 3.dp else 0.dp,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the title whatever width is left after the 48dp
                        // settings button. A long title therefore wraps to two lines and then
                        // ellipsizes instead of pushing the button off screen.
                        Text(
                            text = title,
                            modifier = Modifier
                                .weight(1f)
                                .semantics { heading() },
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onBackground,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The keyboard is hidden before settings opens so it does not stay over
                        // the next screen.
                        IconButton(
                            onClick = {
                                keyboard?.hide()
                                onOpenSettings()
                            },
                            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            ProgramsSettingsIcon(settingsCd)
                        }
                    }

                    // Search, chips and the count appear only when at least one upcoming program
                    // exists. The null check also smart-casts loaded for the count below.
                    if (loaded != null && loaded.allUpcoming.isNotEmpty()) {
                        CompactSearchField(
                            query = query,
                            clearQueryDescription = clearQueryDescription,
                            cardBorder = cardBorder,
                            searchFocusRequester = searchFocusRequester,
                            onQueryChange = onQueryChange,
                            onHideKeyboard = { keyboard?.hide() },
                            modifier = Modifier.fillMaxWidth(),
                            label = searchLabel,
                        )
                        Text(
                            text = stringResource(R.string.programs_search_supporting),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // sheetFilterCount ranges from 0 to 2 and counts only the filters
                            // set in the sheet, so the chip row can show how many are hidden
                            // there.
                            ProgramsFilterChips(
                                filters = filters,
                                onSelectRadius = onSelectRadius,
                                onClearApproximateWarning = { approximateWarningDismissed = true },
                                onOpenFilterSheet = { filterSheetOpen = true },
                                onHideKeyboard = { keyboard?.hide() },
                                sheetFilterCount = sheetFilterCount,
                            )
                        }
                        // The filtered form takes the filtered size twice (once to pick the
                        // plural, once as an argument) plus the total. For example, 3 matches out
                        // of 40 gives arguments 3, 3, 40. The total form uses 40 for both.
                        val countText = if (hasActiveTextOrFilters) {
                            pluralStringResource(
                                R.plurals.programs_count_filtered,
                                filteredPrograms.size,
                                filteredPrograms.size,
                                loaded.allUpcoming.size,
                            )
                        } else {
                            pluralStringResource(
                                R.plurals.programs_count_total,
                                loaded.allUpcoming.size,
                                loaded.allUpcoming.size,
                            )
                        }
                        Text(
                            text = countText,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.semantics {
                                // The polite live region lets screen readers announce the new
                                // count as the query or filters change, without cutting off
                                // current speech.
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                    }
                }
                // The divider is drawn only while scrolled, matching the header shadow.
                if (listScrolled) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = cardBorder.copy(alpha = 0.65f),
                    )
                }
            }
        }

        // weight(1f) gives the list all the height below the header. The bottom padding adds the
        // caller's inset to 16dp, so an 80dp bar gives 96dp and the last card can scroll clear of
        // it.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 16.dp + bottomContentPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (uiState) {
                // Fixed string keys keep each single item distinct from program rows and stable
                // across recompositions.
                ProgramsUiState.Loading -> item(key = "programs-loading") {
                    ProgramsLoadingItem()
                }

                // Retrying is left to the caller through onRetryLoad; this item only shows it.
                ProgramsUiState.Unavailable -> item(key = "programs-unavailable") {
                    UnavailableItem(cardBorder, onRetryLoad)
                }

                is ProgramsUiState.Loaded -> {
                    // A null verifiedDate drops the freshness item and is passed as null to the
                    // stale item, which still appears if the data is stale.
                    val verifiedDate = listingDate(uiState.meta.verifiedAt)
                    if (verifiedDate != null) {
                        item(key = "programs-freshness") {
                            FreshnessItem(verifiedDate)
                        }
                    }
                    // The stale notice does not depend on the freshness line; both, either or
                    // neither may appear.
                    if (uiState.isStale) {
                        item(key = "programs-stale") {
                            StaleItem(isDark, verifiedDate, uiState)
                        }
                    }
                    when {
                        // An empty catalog shows its own message with no filter controls. This is
                        // different from a catalog that filters down to nothing.
                        uiState.allUpcoming.isEmpty() -> item(key = "programs-empty") {
                            EmptyItem(cardBorder)
                        }

                        else -> {
                            item(key = "programs-filters") {
                                ProgramsFilterChipsItem(
                                    filters = filters,
                                    onToggleDateWindow = onToggleDateWindow,
                                    onClearFilters = onClearFilters,
                                ).Content(this)
                            }
                            // The proximity status needs both a set radius and a controller. It
                            // receives the raw location state, so it can describe states other
                            // than Active when fix is null.
                            if (filters.radiusMiles != null && locationController != null) {
                                item(key = "programs-proximity-status") {
                                    ProgramsGpsBannerItem(
                                        locationState = locationState,
                                        locationController = locationController,
                                        onSelectRadius = onSelectRadius,
                                        dismissApproximate = approximateWarningDismissedState,
                                        userFix = fix,
                                    ).Content(this)
                                }
                            }
                            // No matches is shown as a card that receives the query, the filters
                            // and the search focus requester, so the reader can clear or change
                            // what excluded everything.
                            if (filteredPrograms.isEmpty()) {
                                item(key = "programs-filtered-empty") {
                                    ProgramsFilteredEmptyItem(
                                        cardBorderColor = cardBorder,
                                        filters = filters,
                                        onClearFilters = onClearFilters,
                                        query = query,
                                        onQueryChange = onQueryChange,
                                        searchFocusRequester = searchFocusRequester,
                                    )
                                }
                            } else {
                                // Rows are keyed by program id so items keep their state when
                                // filtering reorders them. LazyColumn requires keys to be unique,
                                // so duplicate ids would fail here. Each row takes its distance
                                // from the same map used for filtering.
                                items(
                                    filteredPrograms,
                                    key = { item -> item.id },
                                ) { program ->
                                    ProgramCard(
                                        program = program,
                                        nowEpochMs = nowEpochMs,
                                        showAreaLink = true,
                                        onOpenArea = ProgramsAreaClickHandler(keyboard, onOpenArea),
                                        onLaunchExternalUrl = onLaunchExternalUrl,
                                        county = program.areaId?.let { areas[it] }?.counties?.let(::formatCountiesDisplay),
                                        distanceMiles = program.areaId?.let { distances?.get(it) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is declared outside the Column and shows as a modal overlay whenever the saved
    // flag is true.
    if (filterSheetOpen) {
        val sheetPaneTitle = stringResource(R.string.programs_filter_sheet_title)
        // skipPartiallyExpanded opens the sheet fully in one step. Dismissing it by swipe or scrim
        // clears the flag.
        ModalBottomSheet(
            onDismissRequest = { filterSheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Vertical scrolling keeps every chip and button reachable on short screens or with
            // large font sizes.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp)
                    .semantics { this.paneTitle = sheetPaneTitle },
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = sheetPaneTitle,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ProgramsFilterChipsContent(
                        filters = filters,
                        onToggleLocationFilter = onToggleLocationFilter,
                        onToggleNoRegistrationOnly = onToggleNoRegistrationOnly,
                    )
                }
                // Radius choices appear only when a radius filter is already set; the sheet offers
                // no way to turn it on.
                if (filters.radiusMiles != null) {
                    Text(
                        text = stringResource(R.string.catalog_filter_near_me),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RadiusChips(
                            filters = filters,
                            onSelectRadius = onSelectRadius,
                        )
                    }
                }
                // The clear button is shown only when some filter is active, so it never appears
                // with nothing to clear.
                if (filters.isActive) {
                    TextButton(
                        onClick = onClearFilters,
                        modifier = Modifier.sizeIn(minHeight = 48.dp),
                    ) {
                        ClearFiltersLabel()
                    }
                }
                // The close button clears the same flag as dismissing the sheet, and its 48dp
                // minimum height keeps it a full touch target.
                OutlinedButton(
                    onClick = { filterSheetOpen = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = 48.dp),
                ) {
                    SheetCloseLabel()
                }
            }
        }
    }
}
