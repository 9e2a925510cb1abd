/*
 * Wraps the main screen in a full-size themed Surface and hands every piece of screen state down
 * to MainActivityContentBody. The caller owns all the state: it passes current values with an
 * onXxxChange setter for each one the screens may change, plus callbacks, list states, the
 * coroutine scope and the repository, and this layer only forwards them. Any change the body
 * makes therefore goes through the caller's setters, and the new value comes back on
 * recomposition. Arguments travel by position, which ties this function's parameter order to the
 * body's declaration: adding, removing or moving a state here needs the identical change there.
 */
package org.garrero.app

import android.util.AtomicFile
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is forwarded unchanged, so none of them is read, defaulted or checked at this
 * level, and a null selected area, detail or user fix passes straight through. The Suppress
 * annotation silences the parameter-count check that this long list would otherwise trip.
 */
@Composable
@Suppress("ParamCount")
internal fun MainActivity.MainActivityContent(
    onBack: () -> Unit,
    activeDestination: AppDestination,
    onDestinationChange: (AppDestination) -> Unit,
    activePrograms: LoadedProgramsState?,
    programsUiState: ProgramsUiState,
    onToggleSavedArea: (String) -> Unit,
    offlineMapController: OfflineMapController,
    isNetworkOnline: Boolean,
    selectedAreaId: String?,
    onSelectedAreaIdChange: (String?) -> Unit,
    selectedAreaDetail: LoadedAreaDetail?,
    officialMaps: Map<String, OfficialAreaMap>,
    savedAreaIds: Set<String>,
    programsNowEpochMs: Long,
    openedAreaFromPrograms: Boolean,
    onOpenedAreaFromProgramsChange: (Boolean) -> Unit,
    detailDistanceFix: Pair<String, UserFix>?,
    onDetailDistanceFixChange: (Pair<String, UserFix>?) -> Unit,
    offlinePanelAreaId: String?,
    onOfflinePanelAreaIdChange: (String?) -> Unit,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    programsListState: LazyListState,
    appUpdates: AppUpdateControls?,
    showSettingsSheet: Boolean,
    onShowSettingsSheetChange: (Boolean) -> Unit,
    appInForeground: Boolean,
    locationController: CatalogLocationController,
    uiState: CatalogUiState,
    filters: CatalogFilterState,
    viewMode: CatalogViewMode,
    query: String,
    onQueryChange: (String) -> Unit,
    onViewModeChange: (CatalogViewMode) -> Unit,
    selectedMapAreaId: String?,
    onSelectedMapAreaIdChange: (String?) -> Unit,
    onToggleSavedOnly: () -> Unit,
    savedOnly: Boolean,
    onSetRadius: (Int?) -> Unit,
    onToggleActivity: (ActivityFilter) -> Unit,
    onSetTrailFilter: (TrailFilter) -> Unit,
    onClearFilters: () -> Unit,
    showFilterSheet: Boolean,
    onShowFilterSheetChange: (Boolean) -> Unit,
    approxBannerDismissed: Boolean,
    onApproxBannerDismissedChange: (Boolean) -> Unit,
    activeUserFix: UserFix?,
    onRequestProgramsCheck: () -> Unit,
    areasUpdate: AreasUpdateControls,
    programsFilters: ProgramsFilterState,
    programsQuery: String,
    onProgramsQueryChange: (String) -> Unit,
    onProgramsDateWindowChange: (ProgramDateWindow) -> Unit,
    onProgramsLocationChange: (ProgramLocationFilter) -> Unit,
    onSetProgramsRadius: (Int?) -> Unit,
    onProgramsNoRegOnlyChange: (Boolean) -> Unit,
    seasonScreenState: SaveableStateHolder,
    savedInCatalogCount: Int,
    returnFocusTo: String?,
    onReturnFocusHandled: () -> Unit,
    openableOfflineAreaIds: Set<String>,
    programsRefreshStatus: ProgramsRefreshStatus,
    checkingPrograms: Boolean,
    onRetry: () -> Unit,
    programsAreas: Map<String, ProgramAreaLocation>,
    repository: CatalogRepository,
    seasonCache: AtomicFile,
    downloadedSeasons: CheckedSeasons?,
    bundledSeasons: List<SeasonRecord>,
    downloadedAreaRules: CheckedAreaRules?,
    bundledAreaMatches: List<SeasonAreaMatch>,
    seasonsLoaded: Boolean,
    seasonsChecking: Boolean,
    seasonManualStatus: SeasonRefreshStatus,
    onCheckSeasons: () -> Unit,
    meta: CatalogMetaEntity?,
    isInitializing: Boolean,
) {
    // Surface fills whatever space its parent gives and paints the theme background behind the
    // body, so any area the screens leave transparent shows that color. The arguments below must
    // stay in the exact order of MainActivityContentBody's parameters. Many share a type, such as
    // the Boolean flags for the settings sheet, foreground, saved-only, filter sheet and
    // approximate banner. Swapping two of those still compiles, yet it silently wires the screens
    // to the wrong state.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = {
            MainActivityContentBody(
                onBack,
                activeDestination,
                onDestinationChange,
                activePrograms,
                programsUiState,
                onToggleSavedArea,
                offlineMapController,
                isNetworkOnline,
                selectedAreaId,
                onSelectedAreaIdChange,
                selectedAreaDetail,
                officialMaps,
                savedAreaIds,
                programsNowEpochMs,
                openedAreaFromPrograms,
                onOpenedAreaFromProgramsChange,
                detailDistanceFix,
                onDetailDistanceFixChange,
                offlinePanelAreaId,
                onOfflinePanelAreaIdChange,
                coroutineScope,
                listState,
                programsListState,
                appUpdates,
                showSettingsSheet,
                onShowSettingsSheetChange,
                appInForeground,
                locationController,
                uiState,
                filters,
                viewMode,
                query,
                onQueryChange,
                onViewModeChange,
                selectedMapAreaId,
                onSelectedMapAreaIdChange,
                onToggleSavedOnly,
                savedOnly,
                onSetRadius,
                onToggleActivity,
                onSetTrailFilter,
                onClearFilters,
                showFilterSheet,
                onShowFilterSheetChange,
                approxBannerDismissed,
                onApproxBannerDismissedChange,
                activeUserFix,
                onRequestProgramsCheck,
                areasUpdate,
                programsFilters,
                programsQuery,
                onProgramsQueryChange,
                onProgramsDateWindowChange,
                onProgramsLocationChange,
                onSetProgramsRadius,
                onProgramsNoRegOnlyChange,
                seasonScreenState,
                savedInCatalogCount,
                returnFocusTo,
                onReturnFocusHandled,
                openableOfflineAreaIds,
                programsRefreshStatus,
                checkingPrograms,
                onRetry,
                programsAreas,
                repository,
                seasonCache,
                downloadedSeasons,
                bundledSeasons,
                downloadedAreaRules,
                bundledAreaMatches,
                seasonsLoaded,
                seasonsChecking,
                seasonManualStatus,
                onCheckSeasons,
                meta,
                isInitializing,
            )
        },
    )
}
