/*
 * Wraps the main screen in a full-size themed Surface and hands every piece of screen state down
 * to MainActivityContentBody. The caller owns all the MutableState and MutableIntState holders,
 * callbacks, list states, the coroutine scope and the repository, and this layer only forwards
 * them. Any write the body makes therefore lands in the same holders the activity reads. Arguments
 * travel by position, which ties this function's parameter order to the body's declaration:
 * adding, removing or moving a state here needs the identical change there. Plain values such as
 * activeDestination, isNetworkOnlineNow and activeUserFix change only through recomposition of the
 * caller, not through a state holder.
 */
package org.garrero.app

import android.util.AtomicFile
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
    goBack: () -> Unit,
    activeDestination: AppDestination,
    activeDestinationNameState: MutableState<String>,
    activePrograms: LoadedProgramsState,
    programsUiState: ProgramsUiState,
    toggleSavedArea: (String) -> Unit,
    offlineMapController: OfflineMapController,
    isNetworkOnlineNow: Boolean,
    selectedAreaIdState: MutableState<String?>,
    selectedAreaDetailState: MutableState<LoadedAreaDetail?>,
    officialMapsState: MutableState<Map<String, OfficialAreaMap>>,
    savedAreaIdsState: MutableState<Set<String>>,
    programsNowEpochMsState: MutableState<Long>,
    openedAreaFromProgramsState: MutableState<Boolean>,
    detailDistanceFixState: MutableState<Pair<String, UserFix>>,
    offlinePanelAreaIdState: MutableState<String?>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    programsListState: LazyListState,
    appUpdates: AppUpdateControls,
    showSettingsSheetState: MutableState<Boolean>,
    appInForegroundState: MutableState<Boolean>,
    locationController: CatalogLocationController,
    uiState: CatalogUiState,
    filters: CatalogFilterState,
    viewMode: CatalogViewMode,
    queryState: MutableState<String>,
    viewModeNameState: MutableState<String>,
    selectedMapAreaIdState: MutableState<String?>,
    toggleSavedOnly: () -> Unit,
    savedOnlyState: MutableState<Boolean>,
    setRadius: (Int?) -> Unit,
    toggleActivity: (ActivityFilter) -> Unit,
    setTrailFilter: (TrailFilter) -> Unit,
    clearFilters: () -> Unit,
    showFilterSheetState: MutableState<Boolean>,
    approxBannerDismissedState: MutableState<Boolean>,
    activeUserFix: UserFix?,
    requestProgramsCheck: () -> Unit,
    areasUpdate: AreasUpdateControls,
    programsFilters: ProgramsFilterState,
    programsQueryState: MutableState<String>,
    programsDateWindowNameState: MutableState<String>,
    programsLocationNameState: MutableState<String>,
    programsRadiusMilesState: MutableState<Int?>,
    setProgramsRadius: (Int?) -> Unit,
    programsNoRegOnlyState: MutableState<Boolean>,
    seasonScreenState: SaveableStateHolder,
    savedInCatalogCountState: MutableIntState,
    returnFocusToState: MutableState<String?>,
    openableOfflineAreaIdsState: MutableState<Set<String>>,
    programsRefreshStatusState: MutableState<ProgramsRefreshStatus>,
    checkingProgramsState: MutableState<Boolean>,
    retryKeyState: MutableIntState,
    programsAreasState: MutableState<Map<String, ProgramAreaLocation>>,
    repository: CatalogRepository,
    seasonCache: AtomicFile,
    downloadedSeasonsState: MutableState<CheckedSeasons?>,
    bundledSeasonsState: MutableState<List<SeasonRecord>>,
    downloadedAreaRulesState: MutableState<CheckedAreaRules?>,
    bundledAreaMatchesState: MutableState<List<SeasonAreaMatch>>,
    seasonsLoadedState: MutableState<Boolean>,
    seasonsCheckingState: MutableState<Boolean>,
    seasonManualStatusState: MutableState<SeasonRefreshStatus?>,
    metaState: MutableState<CatalogMetaEntity?>,
    isInitializingState: MutableState<Boolean>,
) {
    // Surface fills whatever space its parent gives and paints the theme background behind the
    // body, so any area the screens leave transparent shows that color. The arguments below must
    // stay in the exact order of MainActivityContentBody's parameters. Many share a type, such as
    // the MutableState<Boolean> flags for the settings sheet, foreground, saved-only, filter sheet
    // and approximate banner. Swapping two of those still compiles, yet it silently wires the
    // screens to the wrong state.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = {
            MainActivityContentBody(
                goBack,
                activeDestination,
                activeDestinationNameState,
                activePrograms,
                programsUiState,
                toggleSavedArea,
                offlineMapController,
                isNetworkOnlineNow,
                selectedAreaIdState,
                selectedAreaDetailState,
                officialMapsState,
                savedAreaIdsState,
                programsNowEpochMsState,
                openedAreaFromProgramsState,
                detailDistanceFixState,
                offlinePanelAreaIdState,
                coroutineScope,
                listState,
                programsListState,
                appUpdates,
                showSettingsSheetState,
                appInForegroundState,
                locationController,
                uiState,
                filters,
                viewMode,
                queryState,
                viewModeNameState,
                selectedMapAreaIdState,
                toggleSavedOnly,
                savedOnlyState,
                setRadius,
                toggleActivity,
                setTrailFilter,
                clearFilters,
                showFilterSheetState,
                approxBannerDismissedState,
                activeUserFix,
                requestProgramsCheck,
                areasUpdate,
                programsFilters,
                programsQueryState,
                programsDateWindowNameState,
                programsLocationNameState,
                programsRadiusMilesState,
                setProgramsRadius,
                programsNoRegOnlyState,
                seasonScreenState,
                savedInCatalogCountState,
                returnFocusToState,
                openableOfflineAreaIdsState,
                programsRefreshStatusState,
                checkingProgramsState,
                retryKeyState,
                programsAreasState,
                repository,
                seasonCache,
                downloadedSeasonsState,
                bundledSeasonsState,
                downloadedAreaRulesState,
                bundledAreaMatchesState,
                seasonsLoadedState,
                seasonsCheckingState,
                seasonManualStatusState,
                metaState,
                isInitializingState,
            )
        },
    )
}
