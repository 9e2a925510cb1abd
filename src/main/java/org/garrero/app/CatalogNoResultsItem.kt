/*
 * Decides which helper text and chip actions to show from the filter state and the saved counts,
 * then draws a column with an optional announced status line, at most one helper text, and a
 * wrapping chip row. Every flag is recomputed from constructor values on each composition, and the
 * class holds no state of its own. The derived flags and all the callbacks go unchanged to
 * CatalogRecoveryActions. uiState must be Loaded whenever trails-only is active.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The item shown when loaded catalog content has no results: the status text, the saved-only and
 * trails-only helper texts, and the recovery actions.
 */
internal class CatalogNoResultsItem(
    private val effectiveFilters: CatalogFilterState,
    private val savedTotalCount: Int,
    private val savedInCatalogCount: Int,
    private val onlyWithTrailsActive: Boolean,
    private val uiState: CatalogUiState,
    private val statusText: String?,
    private val integerFormat: java.text.NumberFormat,
    private val onSelectRadius: (Int) -> Unit,
    private val onClearSavedOnly: () -> Unit,
    private val onSelectTrailFilter: (TrailFilter) -> Unit,
    private val onClearFilters: () -> Unit,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val searchFocusRequester: FocusRequester,
) {
    /**
     * FlowRow needs the opt-in. invoke lets an instance be called like a composable lambda inside
     * a lazy item, and the item scope is ignored.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        // Only the chip row uses this value; it is handed to it unchanged.
        val expandedRadius = nextExpandedRadiusMiles(effectiveFilters.radiusMiles)
        val hasActiveProximity = effectiveFilters.isProximityActive
        // Saved-only with nothing saved at all takes priority over the miss case. For example,
        // savedOnly with savedTotalCount 0 shows the no-saved-yet helper whatever
        // savedInCatalogCount is.
        val showSavedEmptyState = effectiveFilters.savedOnly && savedTotalCount == 0
        // This covers saved items that exist but none of which are in this catalog, for example
        // savedTotalCount 3 and savedInCatalogCount 0.
        val showSavedFilterMiss = effectiveFilters.savedOnly &&
            savedTotalCount > 0 && savedInCatalogCount == 0
        // Because && short-circuits, the cast only runs when onlyWithTrailsActive is true, and it
        // throws ClassCastException unless uiState is Loaded. The flag is true only when
        // unfilteredMatchCount is positive.
        val showNonTrailMatchesHint = onlyWithTrailsActive &&
            (uiState as CatalogUiState.Loaded).unfilteredMatchCount > 0
        // The proximity action gives way to either saved helper state, so an active radius with
        // savedTotalCount 0 makes this false.
        val hasPrimaryProximityAction =
            hasActiveProximity && !showSavedEmptyState && !showSavedFilterMiss
        // Example: savedOnly with an active radius and savedTotalCount 0 makes the proximity
        // action false, so this becomes true.
        val hasPrimaryShowAllAction = effectiveFilters.savedOnly && !hasPrimaryProximityAction
        // This is true if any of the three primary cases holds, and it is passed to the chips
        // alongside showClearFiltersButton.
        val hasPrimaryActionAboveClearFilters = hasPrimaryProximityAction ||
            hasPrimaryShowAllAction || showNonTrailMatchesHint
        // The button is hidden when saved-only is the sole active filter. For example, savedOnly
        // with activeFilterCount 1 gives false, while savedOnly plus a radius, a count of 2, gives
        // true.
        val showClearFiltersButton = effectiveFilters.hasAnyActiveFilter &&
            !(effectiveFilters.savedOnly && effectiveFilters.activeFilterCount == 1)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (statusText != null) {
                Text(
                    text = statusText,
                    modifier = Modifier.semantics {
                        // A polite live region makes accessibility services announce status
                        // changes after the current speech rather than interrupting it.
                        liveRegion = LiveRegionMode.Polite
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The else-if chain shows at most one helper, in priority order: nothing saved, then
            // saved miss, then the non-trail hint.
            if (showSavedEmptyState) {
                Text(
                    text = stringResource(R.string.catalog_no_saved_yet_helper),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (showSavedFilterMiss) {
                Text(
                    text = stringResource(R.string.catalog_no_saved_in_catalog_helper),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (showNonTrailMatchesHint) {
                // uiState is already known to be Loaded here, because this branch needs
                // showNonTrailMatchesHint, which required it. The raw count picks the plural form,
                // and integerFormat renders the number that is shown.
                Text(
                    text = pluralStringResource(
                        R.plurals.area_search_non_trail_matches_hint,
                        uiState.unfilteredMatchCount,
                        integerFormat.format(uiState.unfilteredMatchCount),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Chips wrap onto new lines when they overflow the width, with 8dp gaps both
            // horizontally and vertically.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CatalogRecoveryActions(
                    hasPrimaryProximityAction = hasPrimaryProximityAction,
                    expandedRadius = expandedRadius,
                    onSelectRadius = onSelectRadius,
                    effectiveFilters = effectiveFilters,
                    onClearSavedOnly = onClearSavedOnly,
                    showNonTrailMatchesHint = showNonTrailMatchesHint,
                    onSelectTrailFilter = onSelectTrailFilter,
                    showClearFiltersButton = showClearFiltersButton,
                    hasPrimaryActionAboveClearFilters = hasPrimaryActionAboveClearFilters,
                    onClearFilters = onClearFilters,
                    query = query,
                    onQueryChange = onQueryChange,
                    searchFocusRequester = searchFocusRequester,
                )
            }
        }
    }
}
