/*
 * The app's shell: a Material3 Scaffold with the bottom bar, and the screen of the active tab
 * above it. The tabs are Areas (the catalog, or an area's details while one is selected),
 * Programs, and Hunting and Fishing, which share ActivitySeasonScreen and keep their saved state
 * apart in seasonScreenState. Tapping the tab that is already shown scrolls its list back to the
 * top through DestinationScroller. The settings sheet opens over any tab while showSettingsSheet
 * is set, and the one-time update notice shows in the Scaffold's snackbar host. Every parameter comes from MainActivityContent, in the same
 * order; the body holds no state of its own beyond what the screens remember.
 */
package org.garrero.app

import android.util.AtomicFile
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@Suppress("ParamCount")
internal fun MainActivityContentBody(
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
    // A tap on the tab already shown scrolls its list to the top; another tab is switched to.
    val selectDestination: (AppDestination) -> Unit = { next ->
        if (next == activeDestination) {
            coroutineScope.launch { DestinationScroller(next, listState, programsListState)() }
        } else {
            onDestinationChange(next)
        }
    }
    // Set by the update notice's "view", so the settings sheet opens at the app updates.
    var showUpdates by remember { mutableStateOf(false) }
    Scaffold(
        bottomBar = { AppBottomBar(activeDestination, selectDestination) },
        snackbarHost = {
            AppUpdateNoticeHost(appUpdates?.launchNotice, appInForeground && !isInitializing) {
                showUpdates = true
                onShowSettingsSheetChange(true)
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            when (activeDestination) {
                // The catalog while no area is selected (a card or a pin's card selects one), else
                // the area's details.
                AppDestination.AREAS -> if (selectedAreaId == null) {
                    CatalogScreen(
                        uiState = uiState,
                        query = query,
                        onQueryChange = onQueryChange,
                        filters = filters,
                        onToggleSavedOnly = onToggleSavedOnly,
                        onSetRadius = onSetRadius,
                        onToggleActivity = onToggleActivity,
                        onSetTrailFilter = onSetTrailFilter,
                        onClearFilters = onClearFilters,
                        showFilterSheet = showFilterSheet,
                        onShowFilterSheetChange = onShowFilterSheetChange,
                        approxBannerDismissed = approxBannerDismissed,
                        onApproxBannerDismissedChange = onApproxBannerDismissedChange,
                        locationController = locationController,
                        activeUserFix = activeUserFix,
                        viewMode = viewMode,
                        onViewModeChange = onViewModeChange,
                        selectedMapAreaId = selectedMapAreaId,
                        onSelectedMapAreaIdChange = onSelectedMapAreaIdChange,
                        onSelectArea = onSelectedAreaIdChange,
                        savedAreaIds = savedAreaIds,
                        savedInCatalogCount = savedInCatalogCount,
                        onRetry = onRetry,
                        listState = listState,
                        returnFocusTo = returnFocusTo,
                        onReturnFocusHandled = onReturnFocusHandled,
                        onOpenSettings = { onShowSettingsSheetChange(true) },
                        isNetworkOnline = isNetworkOnline,
                    )
                } else {
                    AreaDetailScreen(
                        areaId = selectedAreaId,
                        detail = selectedAreaDetail,
                        officialMap = officialMaps[selectedAreaId],
                        isSaved = selectedAreaId in savedAreaIds,
                        onToggleSave = { onToggleSavedArea(selectedAreaId) },
                        upcomingPrograms = activePrograms?.upcomingByArea?.get(selectedAreaId).orEmpty(),
                        programsVerifiedAt = activePrograms?.meta?.verifiedAt,
                        programsNowEpochMs = programsNowEpochMs,
                        backToPrograms = openedAreaFromPrograms,
                        onBack = onBack,
                        distanceFix = detailDistanceFix,
                        onDistanceFixChange = onDetailDistanceFixChange,
                        offlineMapController = offlineMapController,
                        isNetworkOnline = isNetworkOnline,
                        offlinePanelAreaId = offlinePanelAreaId,
                        onOfflinePanelAreaIdChange = onOfflinePanelAreaIdChange,
                    )
                }
                // Toggling the chosen date window or location again returns it to ALL. An area link
                // opens that area on the Areas tab, marked as opened from Programs so back returns
                // here.
                AppDestination.PROGRAMS -> ProgramsScreen(
                    uiState = programsUiState,
                    query = programsQuery,
                    filters = programsFilters,
                    nowEpochMs = programsNowEpochMs,
                    listState = programsListState,
                    onQueryChange = onProgramsQueryChange,
                    onToggleDateWindow = { window ->
                        onProgramsDateWindowChange(if (programsFilters.dateWindow == window) ProgramDateWindow.ALL else window)
                    },
                    onToggleLocationFilter = { location ->
                        onProgramsLocationChange(if (programsFilters.location == location) ProgramLocationFilter.ALL else location)
                    },
                    onToggleNoRegistrationOnly = { onProgramsNoRegOnlyChange(!programsFilters.noRegistrationRequiredOnly) },
                    onClearFilters = {
                        onProgramsDateWindowChange(ProgramDateWindow.ALL)
                        onProgramsLocationChange(ProgramLocationFilter.ALL)
                        onProgramsNoRegOnlyChange(false)
                        onSetProgramsRadius(null)
                    },
                    onOpenArea = { areaId ->
                        onSelectedAreaIdChange(areaId)
                        onOpenedAreaFromProgramsChange(true)
                        onDestinationChange(AppDestination.AREAS)
                    },
                    onOpenSettings = { onShowSettingsSheetChange(true) },
                    onRetryLoad = onRequestProgramsCheck,
                    locationController = locationController,
                    areas = programsAreas,
                    onSelectRadius = onSetProgramsRadius,
                )
                AppDestination.HUNTING, AppDestination.FISHING -> seasonScreenState.SaveableStateProvider(activeDestination.name) {
                    // A downloaded release wins over the bundled seasons and area rules when present.
                    ActivitySeasonScreen(
                        if (activeDestination == AppDestination.HUNTING) ActivityFilter.HUNTING else ActivityFilter.FISHING,
                        downloadedSeasons?.records ?: bundledSeasons,
                        currentMissouriDate(System.currentTimeMillis()),
                        meta?.revision,
                        isInitializing,
                        0.dp,
                        remember(repository) { AreaQueryMapper(repository) }::invoke,
                        { id -> onSelectedAreaIdChange(id); onDestinationChange(AppDestination.AREAS) },
                        downloadedSeasons?.release?.checkedAt,
                        seasonsLoaded && !seasonsChecking,
                        seasonManualStatus,
                        onCheckSeasons,
                        downloadedAreaRules?.matches ?: bundledAreaMatches,
                    )
                }
            }
        }
    }
    if (showSettingsSheet) {
        CatalogSettingsSheet(
            uiState = uiState,
            areasUpdate = areasUpdate,
            programsUiState = programsUiState,
            onCheckPrograms = onRequestProgramsCheck,
            checkingPrograms = checkingPrograms,
            programsRefreshStatus = programsRefreshStatus,
            savedInCatalogCount = savedInCatalogCount,
            appUpdates = appUpdates,
            isNetworkOnline = isNetworkOnline,
            showUpdates = showUpdates,
            onDismiss = {
                showUpdates = false
                onShowSettingsSheetChange(false)
            },
            offlineMapController = offlineMapController,
            openableOfflineAreaIds = openableOfflineAreaIds,
            // Opening an area from the offline maps shows its details on Areas and closes the sheet.
            onOpenArea = { areaId ->
                onSelectedAreaIdChange(areaId)
                onDestinationChange(AppDestination.AREAS)
                showUpdates = false
                onShowSettingsSheetChange(false)
            },
        )
    }
}
