/*
 * The Areas tab's catalog screen: a header with the title, the settings button, the search field,
 * the list/map toggle and the filter button, above a lazy list that shows the loading or
 * unavailable state, or, once loaded, the quick filter chips, the active filter chips, the location
 * banner and then the area cards, the no-results text with its recovery actions, or the map. The
 * caller owns every value and changes it through the callbacks. Also holds the small pieces the
 * catalog items call: the recovery actions, the chip icons, the removable chip, the trail filter
 * and badge overflow labels, and the card shown in map view when no area has coordinates.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

/**
 * Stateless: every value comes from the caller and every change goes back through a callback. The
 * body has three parts. The header shows search, view and filter controls only for a loaded
 * catalog. The lazy list picks its items from uiState, filters and viewMode. The filter sheet is
 * drawn after the column, and only while showFilterSheet is true.
 */
@Composable
internal fun CatalogScreen(
    uiState: CatalogUiState,
    query: String,
    onQueryChange: (String) -> Unit,
    filters: CatalogFilterState,
    onToggleSavedOnly: () -> Unit,
    onSetRadius: (Int?) -> Unit,
    onToggleActivity: (ActivityFilter) -> Unit,
    onSetTrailFilter: (TrailFilter) -> Unit,
    onClearFilters: () -> Unit,
    showFilterSheet: Boolean,
    onShowFilterSheetChange: (Boolean) -> Unit,
    approxBannerDismissed: Boolean,
    onApproxBannerDismissedChange: (Boolean) -> Unit,
    locationController: CatalogLocationController,
    activeUserFix: UserFix?,
    viewMode: CatalogViewMode,
    onViewModeChange: (CatalogViewMode) -> Unit,
    selectedMapAreaId: String?,
    onSelectedMapAreaIdChange: (String?) -> Unit,
    onSelectArea: (String) -> Unit,
    savedAreaIds: Set<String>,
    savedInCatalogCount: Int,
    onRetry: () -> Unit,
    listState: LazyListState,
    returnFocusTo: String?,
    onReturnFocusHandled: () -> Unit,
    onOpenSettings: () -> Unit,
    isNetworkOnline: Boolean,
) {
    // The controller can be null, so every hide call below uses a safe call and does nothing when
    // no controller is available.
    val keyboard = LocalSoftwareKeyboardController.current
    // One requester for the search field and the clear-search action under the no-results text.
    val searchFocusRequester = remember { FocusRequester() }
    // The border follows the system dark setting, not the app theme. The same colour is passed to
    // every card on this screen so their outlines match.
    val cardBorder = Color(if (isSystemInDarkTheme()) 0xFF31483B else 0xFFC5D3C9)
    // Remembered so one formatter, built for the default locale at first composition, serves every
    // count on the screen across recompositions.
    val integerFormat = remember { NumberFormat.getIntegerInstance() }
    // Null for Loading and Unavailable. The header and the return-focus effect use it to tell
    // whether a catalog has been loaded.
    val loaded = uiState as? CatalogUiState.Loaded
    // The cards follow the chip row, the active filter row and the location banner, when shown.
    val firstCardIndex = 1 + (if (filters.showActiveSummaryRow) 1 else 0) + (if (filters.isProximityActive) 1 else 0)

    // Back from an area's details, the list scrolls to that area's card once the list is loaded.
    LaunchedEffect(returnFocusTo, loaded != null) {
        // With no area to return to, the effect stops here without calling onReturnFocusHandled.
        val areaId = returnFocusTo ?: return@LaunchedEffect
        // While the catalog is still loading, the request stays pending. The effect is keyed on
        // loaded != null, so it runs again once items arrive.
        val items = loaded?.items ?: return@LaunchedEffect
        // The area can be missing from the current, filtered items, and then this is -1.
        val index = items.indexOfFirst { it.id == areaId }
        // The card's list index is offset by the items above it. For example, with the summary row
        // and a radius both active, firstCardIndex is 3, so the area at position 2 scrolls to item
        // 5. In map view, or when the area isn't found, nothing scrolls.
        if (viewMode == CatalogViewMode.LIST && index >= 0) listState.scrollToItem(firstCardIndex + index)
        // Reached whenever items were available, even without a scroll, so the caller can clear
        // returnFocusTo and the effect won't try again.
        onReturnFocusHandled()
    }

    // The header column takes only its own height. The LazyColumn's weight(1f) gives the list all
    // the remaining height.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title's weight(1f) pushes the settings button to the end of the row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Heading semantics let screen reader users jump straight to the title.
                Text(
                    text = stringResource(R.string.catalog_title),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The keyboard is hidden before settings open, and sizeIn keeps at least a 48dp
                // touch target.
                IconButton(
                    onClick = {
                        keyboard?.hide()
                        onOpenSettings()
                    },
                    modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                ) {
                    Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.catalog_settings_cd))
                }
            }
            // Search, view toggle and filters only mean something once a catalog is loaded.
            if (loaded != null) {
                // Gets the same focus requester as the clear-search action in
                // CatalogRecoveryActions, so clearing the search from the no-results item puts the
                // focus back here.
                CompactSearchField(
                    query = query,
                    clearQueryDescription = stringResource(R.string.area_search_clear_query_cd),
                    cardBorder = cardBorder,
                    searchFocusRequester = searchFocusRequester,
                    onQueryChange = onQueryChange,
                    onHideKeyboard = { keyboard?.hide() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // View toggle on the left, filter button on the right.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each view chip is selected only when viewMode matches it, and a tap just
                    // reports the new mode to the caller.
                    CatalogFilterChip(
                        label = stringResource(R.string.catalog_view_list),
                        selected = viewMode == CatalogViewMode.LIST,
                        onClick = { onViewModeChange(CatalogViewMode.LIST) },
                    )
                    CatalogFilterChip(
                        label = stringResource(R.string.catalog_view_map),
                        selected = viewMode == CatalogViewMode.MAP,
                        onClick = { onViewModeChange(CatalogViewMode.MAP) },
                    )
                    // Takes the free width so the filter button sits at the row's end.
                    Spacer(Modifier.weight(1f))
                    val activeCount = filters.activeFilterCount
                    // An explicit description is set only when filters are active. For example,
                    // activeCount 2 picks the plural form from 2 and shows the formatted "2". With
                    // no active filters, the plain label is read.
                    val filterButtonCd = if (activeCount > 0) {
                        pluralStringResource(R.plurals.catalog_filter_button_cd, activeCount, integerFormat.format(activeCount))
                    } else {
                        null
                    }
                    OutlinedButton(
                        onClick = {
                            keyboard?.hide()
                            onShowFilterSheetChange(true)
                        },
                        modifier = if (filterButtonCd != null) {
                            Modifier.semantics { contentDescription = filterButtonCd }
                        } else {
                            Modifier
                        },
                    ) {
                        // The visible label includes the formatted count only when it is positive.
                        Text(
                            if (activeCount > 0) {
                                stringResource(R.string.catalog_filter_button_count, integerFormat.format(activeCount))
                            } else {
                                stringResource(R.string.catalog_filter_button)
                            },
                        )
                    }
                }
            }
        }

        // listState belongs to the caller. Scroll position survives here, and the return-focus
        // effect above scrolls through it.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (uiState) {
                // Fixed string keys give each state's single item a stable identity in the lazy
                // list.
                CatalogUiState.Loading -> item(key = "catalog-loading") {
                    CatalogLoadingItem()
                }

                CatalogUiState.Unavailable -> item(key = "catalog-unavailable") {
                    CatalogUnavailableItem(cardBorder, onRetry)
                }

                is CatalogUiState.Loaded -> {
                    // The filter chips are always the first loaded item, index 0, and
                    // firstCardIndex's leading 1 counts them. The third argument is true only when
                    // the catalog metadata counts at least one area with trails.
                    item(key = "catalog-filter-chips") {
                        with(
                            CatalogFilterChipsItem(
                                filters,
                                onSetRadius,
                                uiState.meta.areasWithTrailsCount > 0,
                                onSetTrailFilter,
                                savedInCatalogCount,
                                integerFormat,
                                onToggleSavedOnly,
                            ),
                        ) { invoke() }
                    }
                    // This condition and the proximity one below must match the terms in
                    // firstCardIndex, or returning from details scrolls to the wrong card.
                    if (filters.showActiveSummaryRow) {
                        item(key = "catalog-active-filters") {
                            with(
                                CatalogActiveFilterChipsItem(filters, onToggleActivity, onSetTrailFilter, onClearFilters, onSetRadius),
                            ) { invoke() }
                        }
                    }
                    // The banner appears only while a radius is active. Both the set-location and
                    // request-location actions start location through the controller.
                    // Use-approximate clears the radius with null, and dismissing only records the
                    // flag in the caller.
                    if (filters.isProximityActive) {
                        item(key = "catalog-gps") {
                            CatalogGpsStatusBanner(
                                state = locationController.state,
                                dismissApproximate = approxBannerDismissed,
                                onSetLocation = locationController.onStartLocation,
                                onOpenAppSettings = locationController.onOpenAppSettings,
                                onOpenLocationSettings = locationController.onOpenLocationSettings,
                                onRequestLocation = locationController.onStartLocation,
                                onSwitchToPrecise = locationController.onRequestPrecise,
                                onUseApproximate = { onSetRadius(null) },
                                onDismissApproximate = { onApproxBannerDismissedChange(true) },
                                footerPendingDetail = null,
                            )
                        }
                    }
                    val items = uiState.items
                    // An empty result gets the single no-results item, whichever view mode is
                    // selected.
                    if (items.isEmpty()) {
                        item(key = "catalog-no-results") {
                            // Built fresh for each composition of the item and invoked at once
                            // with the item scope. onlyWithTrailsActive is true exactly when the
                            // trail filter is ANY_TRAIL. uiState is Loaded in this branch, so the
                            // class's Loaded cast holds. savedTotalCount counts every saved id,
                            // including those outside this catalog.
                            CatalogNoResultsItem(
                                effectiveFilters = filters,
                                savedTotalCount = savedAreaIds.size,
                                savedInCatalogCount = savedInCatalogCount,
                                onlyWithTrailsActive = filters.trailFilter == TrailFilter.ANY_TRAIL,
                                uiState = uiState,
                                statusText = catalogNoResultsText(filters, query, savedAreaIds.size, savedInCatalogCount),
                                integerFormat = integerFormat,
                                onSelectRadius = onSetRadius,
                                onClearSavedOnly = onToggleSavedOnly,
                                onSelectTrailFilter = onSetTrailFilter,
                                onClearFilters = onClearFilters,
                                query = query,
                                onQueryChange = onQueryChange,
                                searchFocusRequester = searchFocusRequester,
                            )(this)
                        }
                    } else if (viewMode == CatalogViewMode.LIST) {
                        // Keys are area ids, so ids must be unique within items; the lazy list
                        // rejects a repeated key.
                        items(items, key = { it.id }, contentType = CatalogItemsContentTypeDefault) { area ->
                            AreaCard(area, filters, cardBorder) { onSelectArea(area.id) }
                        }
                    } else {
                        // Counts the areas for which toMappedPinOrNull gives a pin; only those can
                        // be drawn on the map.
                        val mappedCount = items.count { it.toMappedPinOrNull() != null }
                        // With no pin at all, a card offers the way back to the list instead of an
                        // empty map.
                        if (mappedCount == 0) {
                            item(key = "catalog-map-no-coords") {
                                CatalogMapNoCoordsItem(uiState, cardBorder, onViewModeChange)(this)
                            }
                        } else {
                            // The map gets a fixed 360dp height inside the scrolling list. It
                            // receives all items, and a pin tap reports its id to the caller as
                            // the new selection.
                            item(key = "catalog-map") {
                                CatalogMap(
                                    items = items,
                                    selectedAreaId = selectedMapAreaId,
                                    onSelectArea = onSelectedMapAreaIdChange,
                                    userFix = activeUserFix,
                                    radiusMiles = filters.radiusMiles,
                                    isNetworkOnline = isNetworkOnline,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(360.dp),
                                )
                            }
                            // A note is added for areas without pins. For example, 10 items with 7
                            // mapped reports 3 left out.
                            if (mappedCount < items.size) {
                                item(key = "catalog-map-partial") {
                                    CatalogMapPartialCoordsItem(items.size - mappedCount, integerFormat, mappedCount, uiState)(this)
                                }
                            }
                            // The selected pin's card, or the hint to tap a pin.
                            val selected = items.firstOrNull { it.id == selectedMapAreaId }
                            // The key stays the same while the selection changes. A selected id
                            // that is null or no longer among the filtered items falls back to the
                            // hint.
                            item(key = "catalog-map-selected") {
                                if (selected != null) {
                                    AreaCard(selected, filters, cardBorder) { onSelectArea(selected.id) }
                                } else {
                                    Text(
                                        stringResource(R.string.catalog_map_idle_hint),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Nothing here checks loaded, but the button that opens the sheet is only shown once a catalog
    // is loaded. Dismissing the sheet sets the flag back to false through the caller.
    if (showFilterSheet) {
        CatalogFilterSheet(
            filters = filters,
            savedInCatalogCount = savedInCatalogCount,
            integerFormat = integerFormat,
            onToggleActivity = onToggleActivity,
            onSetRadius = onSetRadius,
            onToggleSavedOnly = onToggleSavedOnly,
            onSetTrailFilter = onSetTrailFilter,
            onClearFilters = onClearFilters,
            onDismiss = { onShowFilterSheetChange(false) },
        )
    }
}

/** One area: name and saved mark, counties, distance, feature badges and programs planned. */
@Composable
private fun AreaCard(
    area: AreaListCardModel,
    filters: CatalogFilterState,
    cardBorder: Color,
    onOpen: () -> Unit,
) {
    // The whole card is one click target, and the click label tells accessibility services what
    // activating it does.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = stringResource(R.string.area_card_open_action), onClick = onOpen),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining width, so the saved badge stays at the row's end.
                Text(area.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (area.isSaved) {
                    Text(
                        stringResource(R.string.area_card_saved_badge),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Counties and distance lines are left out when their values are null.
            area.formattedCounties?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            area.distanceLabel?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }
            // The badge display is worked out from the card's badges, the selected activities and
            // whether a trail filter is active.
            AreaFeatureBadgeRow(
                computeCardBadgeDisplay(area.featureBadges, filters.activities, filters.trailFilter.isActive),
            )
            if (area.hasPlannedPrograms) {
                ProgramsPlannedBadge()
            }
        }
    }
}

@Composable
private fun CatalogLoadingItem() {
    // A centred spinner with two lines of text, padded vertically so it doesn't sit against the
    // header.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(stringResource(R.string.catalog_loading), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.catalog_loading_detail),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun CatalogUnavailableItem(cardBorder: Color, onRetry: () -> Unit) {
    // Shown when the catalog can't be read. The only action is the caller's retry.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.catalog_unavailable_title), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.catalog_unreadable),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // At least 48dp tall so the retry target stays large enough to tap.
            Button(onClick = onRetry, modifier = Modifier.sizeIn(minHeight = 48.dp)) {
                Text(stringResource(R.string.catalog_retry))
            }
        }
    }
}

/**
 * Why nothing is listed: saved-only first (nothing saved, none in this catalog, then by what else
 * narrows), then the search, the distance and the other filters; an empty catalog otherwise.
 */
@Composable
private fun catalogNoResultsText(
    filters: CatalogFilterState,
    query: String,
    savedTotalCount: Int,
    savedInCatalogCount: Int,
): String {
    // A query of only whitespace counts as no search.
    val search = query.isNotBlank()
    val proximity = filters.isProximityActive
    // A radius is tracked separately as proximity, so others covers only activities and the trail
    // filter.
    val others = filters.activities.isNotEmpty() || filters.trailFilter.isActive
    // Each when takes its first true branch, so order sets priority. For example, savedOnly with 5
    // saved, 2 in this catalog, a query and a radius gives the saved search-and-filters text.
    return stringResource(
        if (filters.savedOnly) {
            when {
                // Nothing saved at all outranks every other cause, even an active search.
                savedTotalCount == 0 -> R.string.catalog_no_saved_yet
                // Saved areas exist, but none are in this catalog.
                savedInCatalogCount == 0 -> R.string.catalog_no_saved_in_catalog
                search && (proximity || others) -> R.string.catalog_no_saved_search_and_filters
                search -> R.string.catalog_no_saved_search
                proximity && others -> R.string.catalog_no_saved_proximity_and_filters
                proximity -> R.string.catalog_no_saved_proximity
                else -> R.string.catalog_no_saved_filters
            }
        } else {
            when {
                // Picked only when the whole filter state equals one built with just trailFilter =
                // ANY_TRAIL and the search is non-blank. Any other difference falls through to the
                // general branches below.
                search && filters == CatalogFilterState(trailFilter = TrailFilter.ANY_TRAIL) -> R.string.area_search_no_trails_matches
                search && (proximity || others) -> R.string.catalog_no_results_search_and_filters
                search -> R.string.area_search_no_matches
                // No search here, so only the filters can explain the empty result.
                proximity && others -> R.string.catalog_no_results_proximity_and_filters
                proximity -> R.string.catalog_no_results_proximity_only
                // Activities or a trail filter without a radius or search.
                others -> R.string.catalog_no_results_filters_only
                else -> R.string.catalog_empty
            }
        },
    )
}

/**
 * The recovery actions under the no-results text: widen the distance, show all areas (leaving
 * saved-only), show areas without trails, clear the filters (a text button below another action)
 * and clear the search, which puts the focus back in the search field.
 */
@Composable
internal fun CatalogRecoveryActions(
    hasPrimaryProximityAction: Boolean,
    expandedRadius: Int?,
    onSelectRadius: (Int) -> Unit,
    effectiveFilters: CatalogFilterState,
    onClearSavedOnly: () -> Unit,
    showNonTrailMatchesHint: Boolean,
    onSelectTrailFilter: (TrailFilter) -> Unit,
    showClearFiltersButton: Boolean,
    hasPrimaryActionAboveClearFilters: Boolean,
    onClearFilters: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    searchFocusRequester: FocusRequester,
) {
    // The expand action needs a next radius. When nextExpandedRadiusMiles gives null, no button is
    // drawn even if proximity is the primary action.
    if (hasPrimaryProximityAction && expandedRadius != null) {
        OutlinedButton(onClick = { onSelectRadius(expandedRadius) }) {
            Text(stringResource(R.string.catalog_recovery_expand_radius))
        }
    }
    // Recomputes the same condition as hasPrimaryShowAllAction in CatalogNoResultsItem from the
    // same inputs. onClearSavedOnly is wired to the caller's saved-only toggle.
    if (effectiveFilters.savedOnly && !hasPrimaryProximityAction) {
        OutlinedButton(onClick = onClearSavedOnly) { Text(stringResource(R.string.area_search_show_all)) }
    }
    // Switching to TrailFilter.ALL lifts the trail requirement, so the areas counted in the
    // non-trail hint can appear.
    if (showNonTrailMatchesHint) {
        OutlinedButton(onClick = { onSelectTrailFilter(TrailFilter.ALL) }) { Text(stringResource(R.string.area_filter_all)) }
    }
    // The clear button is a TextButton when another action sits above it, to lower its emphasis.
    // When it is the only filter action, it is an OutlinedButton.
    if (showClearFiltersButton) {
        if (hasPrimaryActionAboveClearFilters) {
            TextButton(onClick = onClearFilters) { Text(stringResource(R.string.catalog_filter_clear)) }
        } else {
            OutlinedButton(onClick = onClearFilters) { Text(stringResource(R.string.catalog_filter_clear)) }
        }
    }
    // Shown for any non-blank query, whatever the filters. Clearing empties the query and then
    // moves focus back to the search field.
    if (query.isNotBlank()) {
        TextButton(
            onClick = {
                onQueryChange("")
                searchFocusRequester.requestFocus()
            },
        ) {
            Text(stringResource(R.string.area_search_clear))
        }
    }
}

/** Leading icon of the near-me chip: filled while a radius is set. */
@Composable
fun ProximityChipIcon(filters: CatalogFilterState) {
    // The icon is decorative, with a null description, so the chip's label carries the meaning.
    Icon(
        if (filters.isProximityActive) Icons.Filled.MyLocation else Icons.Outlined.LocationOn,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/** Leading icon of the saved chip: filled while saved-only is on. */
@Composable
fun SavedChipIcon(filters: CatalogFilterState) {
    Icon(
        if (filters.savedOnly) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/** A chip for a filter in effect; a tap anywhere on it removes that filter. */
@Composable
fun RemovableFilterChip(label: String, onRemove: () -> Unit) {
    // Always drawn as selected, because it stands for a filter in effect. The close icon has the
    // spoken description for the remove action.
    InputChip(
        selected = true,
        onClick = onRemove,
        label = { Text(label) },
        trailingIcon = {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.catalog_chip_remove_cd),
                modifier = Modifier.size(18.dp),
            )
        },
    )
}

/**
 * A when expression on the enum must cover every TrailFilter value, so adding one fails to compile
 * until it gets a label. ALL shares the string used by the show-all-trails recovery button.
 */
@Composable
fun trailFilterLabel(filter: TrailFilter): String =
    stringResource(
        when (filter) {
            TrailFilter.ALL -> R.string.area_filter_all
            TrailFilter.ANY_TRAIL -> R.string.catalog_trail_filter_any
            TrailFilter.UNDER_2_MILES -> R.string.catalog_trail_filter_under_2
            TrailFilter.TWO_TO_FIVE_MILES -> R.string.catalog_trail_filter_2_to_5
            TrailFilter.FIVE_PLUS_MILES -> R.string.catalog_trail_filter_5_plus
        },
    )

/** The pill after a card's badges: "+" and the number of badges left out. */
@Composable
fun areaBadgeOverflowLabel(display: CardBadgeDisplay): String =
    stringResource(R.string.area_badge_overflow, display.overflowCount)

/** Map view when none of the loaded areas has coordinates: a note and a way back to the list. */
@Composable
internal fun CatalogMapNoCoordsCard(areaCount: Int, cardBorderColor: Color, onShowList: () -> Unit) {
    // This card builds its own integer formatter on each composition instead of using the screen's
    // remembered one. The raw areaCount picks the plural form, and the formatted number is what is
    // shown.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorderColor),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.catalog_map_no_coords_title), style = MaterialTheme.typography.titleMedium)
            Text(
                pluralStringResource(R.plurals.catalog_map_no_coords_body, areaCount, NumberFormat.getIntegerInstance().format(areaCount)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Reports only the list mode to the caller, and the caller changes the view.
            OutlinedButton(onClick = onShowList) { Text(stringResource(R.string.catalog_map_switch_to_list)) }
        }
    }
}
