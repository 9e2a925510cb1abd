/*
 * Hosts the app's single Compose tree and owns all of its top-level state: the area catalog, saved
 * areas, programs, seasons, area rules, filters and navigation. Local databases and bundled or
 * cached JSON are read first on the IO dispatcher. Network refreshes run once that data is loaded,
 * and again whenever the app resumes or connectivity changes; seasons, areas and programs each use
 * a checking flag so two checks of the same kind never overlap. Results land in Compose state, are
 * folded into UI state values, and are handed with setter callbacks to MainActivityContent. Manual
 * checks share the automatic code paths, but only manual ones report Failed, Current or Updated.
 */
package org.garrero.app

import android.os.Bundle
import android.util.AtomicFile
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre

/**
 * The only activity. All state lives in the composition built in onCreate. Values held with
 * rememberSaveable survive recreation; the rest is rebuilt from the databases and file caches.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register with MapLibre's singleton before any map surface composes.
        MapLibre.getInstance(applicationContext)
        // Runs before setContent, so whatever it configures is in place before any map in the
        // content composes.
        configureMapLibreHttpClientOnce()
        // Called before setContent so the content is laid out edge to edge from the first frame.
        enableEdgeToEdge()
        setContent {
            // Each repository is remembered, so every recomposition reuses the same instance for
            // the life of this composition.
            val repository = remember {
                CatalogRepository(CatalogDatabase.getInstance(applicationContext).catalogDao())
            }
            val userRepository = remember {
                SavedAreasRepository(UserDataDatabase.getInstance(applicationContext).savedAreaDao())
            }
            val programsRepository = remember {
                ProgramsRepository(ProgramsDatabase.getInstance(applicationContext).programsDao(), repository::loadAreaIndex)
            }
            val coroutineScope = rememberCoroutineScope()
            // onRetry increments this. It is the only key of the initial catalog load effect, so
            // each increment reruns that whole load.
            var retryKey by remember { mutableIntStateOf(0) }
            val areasFeed = remember { AreasFeedClient() }
            var checkingAreas by remember { mutableStateOf(false) }
            var areasStatus by remember { mutableStateOf(AreasRefreshStatus.Idle) }
            // requestProgramsCheck increments this. The programs effect treats a value that
            // differs from handledProgramsRequest as a manual check.
            var programsRetryKey by remember { mutableIntStateOf(0) }
            // Last programsRetryKey a programs check was handled for.
            var handledProgramsRequest by remember { mutableIntStateOf(0) }
            var programsRefreshStatus by remember { mutableStateOf(ProgramsRefreshStatus.Idle) }
            var checkingPrograms by remember { mutableStateOf(false) }
            val programsFeed = remember { ProgramsFeedClient() }
            // Bumped on every resume so foreground-driven checks re-run.
            var foregroundResumeKey by remember { mutableIntStateOf(0) }
            // Seeded from the current lifecycle state so the value is correct on the first
            // composition, before the observer below receives any event.
            var appInForeground by remember {
                mutableStateOf(
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                )
            }
            // The observer is registered once and removed when the composition leaves, so it never
            // outlives this content. foregroundResumeKey keys the seasons, area rules, areas and
            // programs effects and rememberAppUpdates, so every resume reruns all of them.
            DisposableEffect(Unit) {
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            appInForeground = true
                            foregroundResumeKey += 1
                        }
                        Lifecycle.Event.ON_PAUSE -> appInForeground = false
                        else -> Unit
                    }
                }
                lifecycle.addObserver(observer)
                onDispose { lifecycle.removeObserver(observer) }
            }
            // Skips the request while a programs check is already pending.
            val requestProgramsCheck: () -> Unit = {
                if (!checkingPrograms && programsRefreshStatus != ProgramsRefreshStatus.Checking) {
                    // Setting Checking here, before the effect runs, makes the guard above reject
                    // a second tap in the same frame. Example: two quick taps move
                    // programsRetryKey from 0 to 1 only.
                    programsRefreshStatus = ProgramsRefreshStatus.Checking
                    programsRetryKey += 1
                }
            }

            // Stays null until ensureCatalog or a refresh returns. Its revision keys the query,
            // detail, offline-area and programs effects.
            var meta by remember { mutableStateOf<CatalogMetaEntity?>(null) }
            var loadFailed by remember { mutableStateOf(false) }
            var isInitializing by remember { mutableStateOf(true) }
            var programsCatalog by remember {
                mutableStateOf<StoredProgramsCatalog?>(null)
            }
            var programsCacheChecked by remember { mutableStateOf(false) }
            // The clock that programs are matched against. It is sampled on resume and around each
            // programs check rather than on every frame, so activeAt is recomputed only when this
            // value or the catalog changes.
            var programsNowEpochMs by remember { mutableStateOf(System.currentTimeMillis()) }
            val activePrograms = remember(programsCatalog, programsNowEpochMs) {
                programsCatalog?.activeAt(programsNowEpochMs)
            }
            // Order matters. An active catalog always wins; once the stored cache has been read
            // with nothing active, the state is Unavailable; until then it is Loading. Example:
            // loadStored returns null and the network is off, so the state is Unavailable.
            val programsUiState = when {
                activePrograms != null -> ProgramsUiState.Loaded(
                    activePrograms.meta,
                    activePrograms.allUpcoming,
                    isProgramVerifiedStale(
                        activePrograms.meta.verifiedAt,
                        programsNowEpochMs
                    )
                )
                programsCacheChecked -> ProgramsUiState.Unavailable
                else -> ProgramsUiState.Loading
            }
            // An empty set when nothing is active, so no card is marked as having programs.
            val areaIdsWithActivePrograms = activePrograms?.areaIdsWithActivePrograms ?: emptySet()
            // Restarts whenever a new catalog is assigned. repeatOnLifecycle reruns the block on
            // each resume and suspends while the app is below RESUMED, so the clock jumps forward
            // after the app returns from the background.
            LaunchedEffect(programsCatalog) {
                if (programsCatalog == null) return@LaunchedEffect
                // Re-evaluate which programs are active whenever the app is back in the foreground.
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    programsNowEpochMs = System.currentTimeMillis()
                }
            }
            // The destination is kept as a plain name string so rememberSaveable can store it. Any
            // name that matches no entry falls back to AREAS.
            var activeDestinationName by rememberSaveable { mutableStateOf("AREAS") }
            val activeDestination = AppDestination.entries.firstOrNull { it.name == activeDestinationName }
                ?: AppDestination.AREAS
            val seasonScreenState = rememberSaveableStateHolder()
            // AtomicFile writes replace the file in one step, so an interrupted write leaves the
            // previous cached feed readable.
            val seasonCache = remember {
                AtomicFile(File(filesDir, "seasons-feed.json"))
            }
            val areaRulesCache = remember {
                AtomicFile(File(filesDir, "area-rules-feed.json"))
            }
            var downloadedAreaRules by remember { mutableStateOf<CheckedAreaRules?>(null) }
            var bundledSeasons by remember { mutableStateOf<List<SeasonRecord>>(emptyList()) }
            var downloadedSeasons by remember { mutableStateOf<CheckedSeasons?>(null) }
            var bundledAreaMatches by remember { mutableStateOf<List<SeasonAreaMatch>>(emptyList()) }
            var seasonsLoaded by remember { mutableStateOf(false) }
            var seasonsChecking by remember { mutableStateOf(false) }
            var seasonManualStatus by remember { mutableStateOf(SeasonRefreshStatus.Idle) }
            // The bundled seasons and the cached download are read together on IO. seasonsLoaded
            // is set only after both are assigned, and refreshSeasons returns early until then, so
            // a check never runs against a saved release that has not been read yet.
            LaunchedEffect(Unit) {
                val loaded = withContext(Dispatchers.IO) {
                    loadSeasonData(seasonCache)
                }
                bundledSeasons = loaded.first
                downloadedSeasons = loaded.second
                seasonsLoaded = true
            }
            var areaRulesLoaded by remember { mutableStateOf(false) }
            // Same pattern for area rules. areaRulesLoaded gates the area rules feed check below.
            LaunchedEffect(Unit) {
                val loaded = withContext(Dispatchers.IO) {
                    loadSeasonAreas(areaRulesCache)
                }
                bundledAreaMatches = loaded.first
                downloadedAreaRules = loaded.second
                areaRulesLoaded = true
            }

            // goBack reads this flag to decide whether leaving a detail screen returns to the
            // Programs tab.
            var openedAreaFromPrograms by rememberSaveable { mutableStateOf(false) }
            var programsQuery by rememberSaveable { mutableStateOf("") }
            // Kept as names so they can be saved. They are mapped back to enums in
            // programsFilters, with ALL as the fallback.
            var programsDateWindowName by rememberSaveable { mutableStateOf("ALL") }
            var programsLocationName by rememberSaveable { mutableStateOf("ALL") }
            var programsNoRegOnly by rememberSaveable { mutableStateOf(false) }
            var programsRadiusMiles by rememberSaveable { mutableStateOf<Int?>(null) }
            var programsAreas by remember { mutableStateOf<Map<String, ProgramAreaLocation>>(emptyMap()) }
            // Rebuilt only when one of its four raw inputs changes, so MainActivityContent
            // receives the same instance across unrelated recompositions.
            val programsFilters = remember(
                programsDateWindowName,
                programsLocationName,
                programsNoRegOnly,
                programsRadiusMiles
            ) {
                ProgramsFilterState(
                    ProgramDateWindow.entries.firstOrNull { it.name == programsDateWindowName }
                        ?: ProgramDateWindow.ALL,
                    ProgramLocationFilter.entries.firstOrNull { it.name == programsLocationName }
                        ?: ProgramLocationFilter.ALL,
                    programsNoRegOnly,
                    programsRadiusMiles
                )
            }
            val programsListState = rememberLazyListState()

            var query by rememberSaveable { mutableStateOf("") }
            var savedOnly by rememberSaveable { mutableStateOf(false) }
            var radiusMiles by rememberSaveable { mutableStateOf<Int?>(null) }
            // Kept as tag strings so they can be saved. filters maps them to ActivityFilter and
            // drops any tag with no matching entry.
            var selectedActivityTags by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
            var trailFilterName by rememberSaveable { mutableStateOf("ALL") }
            var showFilterSheet by rememberSaveable { mutableStateOf(false) }
            var showSettingsSheet by rememberSaveable { mutableStateOf(false) }
            var approxBannerDismissed by rememberSaveable { mutableStateOf(false) }

            // Not saveable; the initial load refills it from userRepository.
            var savedAreaIds by remember { mutableStateOf<Set<String>>(emptySet()) }
            var savedInCatalogCount by remember { mutableIntStateOf(0) }
            var rows by remember { mutableStateOf<List<AreaQueryRow>>(emptyList()) }
            var unfilteredMatchCount by remember { mutableIntStateOf(0) }
            var officialMaps by remember { mutableStateOf<Map<String, OfficialAreaMap>>(emptyMap()) }
            var selectedAreaId by rememberSaveable { mutableStateOf<String?>(null) }
            var offlinePanelAreaId by rememberSaveable { mutableStateOf<String?>(null) }
            var detailDistanceFix by remember { mutableStateOf<Pair<String, UserFix>?>(null) }
            var viewModeName by rememberSaveable { mutableStateOf("LIST") }
            val viewMode = CatalogViewMode.entries.firstOrNull { it.name == viewModeName } ?: CatalogViewMode.LIST
            var selectedMapAreaId by rememberSaveable { mutableStateOf<String?>(null) }
            // Filled by the detail effect for selectedAreaId. It is null while loading or when the
            // area no longer exists.
            var selectedAreaDetail by remember { mutableStateOf<LoadedAreaDetail?>(null) }
            // Area the list should scroll back to after leaving a detail screen.
            var returnFocusTo by remember { mutableStateOf<String?>(null) }
            val listState = rememberLazyListState()
            // Recomputed only when one of its four inputs changes. It keys the areas query effect,
            // so any filter change reruns the query.
            val filters = remember(savedOnly, radiusMiles, selectedActivityTags, trailFilterName) {
                CatalogFilterState(
                    savedOnly,
                    radiusMiles,
                    selectedActivityTags.mapNotNull { tag ->
                        ActivityFilter.entries.firstOrNull { it.tag == tag }
                    }.toSet(),
                    TrailFilter.entries.firstOrNull { it.name == trailFilterName } ?: TrailFilter.ALL
                )
            }
            // Location is only tracked while a list (not a detail screen) filters by distance.
            val locationController = rememberCatalogLocationController(
                selectedAreaId == null && when (activeDestination) {
                    // Example: on Programs with a 10-mile radius and no area open, location is
                    // tracked; opening an area turns tracking off.
                    AppDestination.AREAS -> filters.isProximityActive
                    AppDestination.PROGRAMS -> programsRadiusMiles != null
                    AppDestination.HUNTING, AppDestination.FISHING -> false
                }
            )
            // Outside the Areas tab this is null. Because it keys the query effect, switching tabs
            // reruns the areas query without a position.
            val activeUserFix = if (activeDestination == AppDestination.AREAS) {
                (locationController.state as? ListLocationState.Active)?.fix
            } else {
                null
            }
            // Location starts only on a null-to-value change, so moving from 5 to 10 miles keeps
            // the tracking already running. Choosing any radius also moves the location filter
            // from ONLINE back to ALL.
            val setProgramsRadius: (Int?) -> Unit = { nextRadius ->
                val wasEnabled = programsRadiusMiles != null
                programsRadiusMiles = nextRadius
                if (nextRadius == null) {
                    locationController.onStopLocation()
                } else {
                    if (programsLocationName == "ONLINE") {
                        programsLocationName = "ALL"
                    }
                    if (!wasEnabled) {
                        locationController.onStartLocation()
                    }
                }
            }
            val offlineMapController = rememberOfflineMapController()
            val isNetworkOnlineNow = rememberIsNetworkOnline()
            // Keyed on connectivity and foregroundResumeKey, so update state is re-evaluated on
            // reconnect and on every resume.
            val appUpdates = rememberAppUpdates(isNetworkOnlineNow, foregroundResumeKey)

            // Returns silently, even for a manual call, while seasons are not loaded or a check is
            // running. Offline, only a manual call reports Failed. An automatic call proceeds only
            // when no release is saved or isCheckDue reports the saved one as due; a manual call
            // always proceeds.
            fun refreshSeasons(manual: Boolean) {
                if (!seasonsLoaded || seasonsChecking) return
                if (!isNetworkOnlineNow) {
                    if (manual) {
                        seasonManualStatus = SeasonRefreshStatus.Failed
                    }
                    return
                }
                val saved = downloadedSeasons?.release
                if (!manual && saved != null && !saved.isCheckDue(System.currentTimeMillis())) return
                // The flag is set before launch, so a second call in the same frame hits the guard
                // above.
                seasonsChecking = true
                // An automatic check resets the status to Idle so an old manual result is not left
                // on screen.
                seasonManualStatus = if (manual) SeasonRefreshStatus.Checking else SeasonRefreshStatus.Idle
                coroutineScope.launch {
                    try {
                        val checked = withContext(Dispatchers.IO) {
                            checkSeasons(saved, seasonCache)
                        }
                        downloadedSeasons = checked
                        if (manual) {
                            // Current means the saved and the checked manifest revisions are
                            // equal; any other result counts as Updated.
                            seasonManualStatus =
                                if (checked.release.manifest.revision == saved?.manifest?.revision) {
                                    SeasonRefreshStatus.Current
                                } else {
                                    SeasonRefreshStatus.Updated
                                }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (manual) {
                            seasonManualStatus = SeasonRefreshStatus.Failed
                        }
                    } finally {
                        // Cleared on success, failure and cancellation alike, so a later call is
                        // never blocked.
                        seasonsChecking = false
                    }
                }
            }
            // Reruns when seasons finish loading, on each resume and when connectivity changes.
            // refreshSeasons decides whether a check is due.
            LaunchedEffect(seasonsLoaded, foregroundResumeKey, isNetworkOnlineNow) {
                refreshSeasons(manual = false)
            }
            // This check has no checking flag. A key change cancels the running effect before the
            // next one starts. downloadedAreaRules is assigned only on success, so a failure keeps
            // the rules already loaded. As for seasons, it runs only when no release is saved or
            // isCheckDue reports the saved one as due.
            LaunchedEffect(areaRulesLoaded, foregroundResumeKey, isNetworkOnlineNow) {
                if (!areaRulesLoaded || !isNetworkOnlineNow) return@LaunchedEffect
                val saved = downloadedAreaRules
                if (saved != null && !saved.release.isCheckDue(System.currentTimeMillis())) return@LaunchedEffect
                try {
                    downloadedAreaRules = withContext(Dispatchers.IO) {
                        refreshAreaRules(saved?.release, System.currentTimeMillis(), areaRulesCache)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keep the rules already loaded.
                }
            }
            val appView = LocalView.current
            // Keyed on a sequence number rather than the text, so the same announcement made twice
            // is spoken twice.
            LaunchedEffect(offlineMapController.announcementSeq) {
                announceOfflineMapChange(offlineMapController, appView)
            }
            // A new list on every recomposition. LaunchedEffect compares keys with equals, so the
            // effect below reruns only when the area ids change.
            val savedOfflineAreaIds = offlineMapController.savedRegions.map { it.areaId }
            var openableOfflineAreaIds by remember { mutableStateOf<Set<String>>(emptySet()) }
            // Waits for a catalog, then keeps only the saved offline areas that still exist in the
            // current revision.
            LaunchedEffect(meta?.revision, savedOfflineAreaIds) {
                if (meta == null) return@LaunchedEffect
                openableOfflineAreaIds = withContext(Dispatchers.IO) {
                    filterAvailableAreaIds(savedOfflineAreaIds, repository)
                }
            }
            // Unlike setProgramsRadius, this starts location on every non-null value. Clearing the
            // radius also resets the banner dismissal, so the approximate-location banner can show
            // again next time.
            val setRadius: (Int?) -> Unit = { nextRadius ->
                radiusMiles = nextRadius
                if (nextRadius == null) {
                    approxBannerDismissed = false
                    locationController.onStopLocation()
                } else {
                    locationController.onStartLocation()
                }
            }
            val toggleActivity: (ActivityFilter) -> Unit = { activity ->
                selectedActivityTags = if (selectedActivityTags.contains(activity.tag)) {
                    selectedActivityTags - activity.tag
                } else {
                    selectedActivityTags + activity.tag
                }
            }
            val setTrailFilter: (TrailFilter) -> Unit = { next ->
                trailFilterName = next.name
            }
            val toggleSavedOnly: () -> Unit = {
                savedOnly = !savedOnly
            }
            // Updates the UI at once and persists the change in the background.
            val toggleSavedArea: (String) -> Unit = { areaId ->
                val targetSaved = !savedAreaIds.contains(areaId)
                savedAreaIds = if (targetSaved) savedAreaIds + areaId else savedAreaIds - areaId
                coroutineScope.launch {
                    toggleSavedArea(userRepository, areaId, targetSaved)
                }
            }
            // Resets every area filter but leaves the search query alone. Location stops because
            // no distance filter remains.
            val clearFilters: () -> Unit = {
                savedOnly = false
                radiusMiles = null
                selectedActivityTags = emptyList()
                trailFilterName = "ALL"
                approxBannerDismissed = false
                locationController.onStopLocation()
            }
            // Becomes true only after a network refresh succeeds; it reruns the saved count and
            // the query.
            var syncedOnce by remember { mutableStateOf(false) }
            // Record of the inputs that produced the current rows; both query paths update it.
            var lastQueryRevision by remember { mutableStateOf<String?>(null) }
            var lastQueryFilters by remember { mutableStateOf(filters) }
            var lastQueryFix by remember { mutableStateOf<UserFix?>(null) }
            var lastQuerySavedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
            // Order of work: saved ids, ensureCatalog, official maps, then the first query. The
            // query uses the local saved set rather than the state. meta is assigned only after
            // rows are ready. Any exception sets loadFailed and leaves meta as it was.
            LaunchedEffect(retryKey) {
                isInitializing = true
                loadFailed = false
                try {
                    val saved = withContext(Dispatchers.IO) { userRepository.loadSavedIds() }
                    val loaded = withContext(Dispatchers.IO) { repository.ensureCatalog(this@MainActivity) }
                    savedAreaIds = saved
                    officialMaps = withContext(Dispatchers.IO) { repository.officialMaps() }
                    val result = withContext(Dispatchers.IO) {
                        repository.queryAreas(query, filters, activeUserFix, saved)
                    }
                    meta = loaded
                    rows = result.rows
                    unfilteredMatchCount = result.unfilteredMatchCount
                    lastQueryRevision = loaded.revision
                    lastQueryFilters = filters
                    lastQueryFix = activeUserFix
                    lastQuerySavedIds = saved
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    loadFailed = true
                } finally {
                    // isInitializing keys the automatic areas refresh, so the first feed check
                    // runs right after this load finishes or fails.
                    isInitializing = false
                }
            }

            // Does nothing while a check or the initial load is running. Offline, only a manual
            // call reports Failed. An automatic call proceeds only when isAreasCheckDue accepts
            // the current meta, which may be null.
            fun refreshAreas(manual: Boolean) {
                if (checkingAreas || isInitializing) return
                if (!isNetworkOnlineNow) {
                    if (manual) {
                        areasStatus = AreasRefreshStatus.Failed
                    }
                    return
                }
                val active = meta
                val now = System.currentTimeMillis()
                if (!manual && !isAreasCheckDue(active, now)) return
                checkingAreas = true
                areasStatus = if (manual) AreasRefreshStatus.Checking else AreasRefreshStatus.Idle
                coroutineScope.launch {
                    try {
                        val updated = withContext(Dispatchers.IO) {
                            // Official maps are re-read in the same IO block after the feed
                            // refresh, so they match the refreshed catalog.
                            val refreshed = areasFeed.refresh(repository, now)
                            officialMaps = repository.officialMaps()
                            refreshed
                        }
                        meta = updated
                        // Clearing loadFailed lets a successful refresh recover from a failed
                        // initial load: uiState becomes Loaded. syncedOnce reruns the saved count
                        // effect.
                        syncedOnce = true
                        loadFailed = false
                        if (manual) {
                            areasStatus = if (active?.revision == updated.revision) {
                                AreasRefreshStatus.Current
                            } else {
                                AreasRefreshStatus.Updated
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (manual) {
                            areasStatus = AreasRefreshStatus.Failed
                        }
                    } finally {
                        checkingAreas = false
                    }
                }
            }
            LaunchedEffect(isInitializing, foregroundResumeKey, isNetworkOnlineNow) {
                refreshAreas(manual = false)
            }
            // The busy flag also covers the initial load, so the update control shows busy then
            // too.
            val areasUpdate = AreasUpdateControls(
                checkingAreas || isInitializing,
                areasStatus,
                { refreshAreas(manual = true) }
            )
            // Counts only saved ids still present in the catalog. Example: 5 saved areas with one
            // removed from the catalog gives 4.
            LaunchedEffect(meta?.revision, savedAreaIds, syncedOnce) {
                if (meta == null) return@LaunchedEffect
                savedInCatalogCount = withContext(Dispatchers.IO) {
                    repository.countSavedInCatalog(savedAreaIds)
                }
            }
            // Any change to an input cancels the running query. withContext checks for
            // cancellation on return, so a stale result never overwrites rows from a newer query.
            LaunchedEffect(meta?.revision, query, filters, activeUserFix, savedAreaIds, syncedOnce) {
                val revision = meta?.revision ?: return@LaunchedEffect
                val result = withContext(Dispatchers.IO) {
                    repository.queryAreas(query, filters, activeUserFix, savedAreaIds)
                }
                rows = result.rows
                unfilteredMatchCount = result.unfilteredMatchCount
                lastQueryRevision = revision
                lastQueryFilters = filters
                lastQueryFix = activeUserFix
                lastQuerySavedIds = savedAreaIds
            }
            // Closing the detail clears it. The revision key reloads an open detail after a
            // catalog update. If the area is gone, its offline panel is closed too.
            LaunchedEffect(selectedAreaId, meta?.revision) {
                val areaId = selectedAreaId
                if (areaId == null) {
                    selectedAreaDetail = null
                    return@LaunchedEffect
                }
                val detail = withContext(Dispatchers.IO) { repository.loadAreaDetail(areaId) }
                selectedAreaDetail = detail
                if (detail == null && offlinePanelAreaId == areaId) {
                    offlinePanelAreaId = null
                }
            }
            // manual is derived by comparing keys, and handledProgramsRequest is updated at once.
            // Example: retry key 3 with handled 2 is manual, and handled becomes 3; a later resume
            // sees 3 and 3, so that run is automatic, unless a manual run was cancelled before it
            // set a result: the status is then still Checking, and the rerun reports it.
            // It waits for the catalog's first load, so that the stored programs are read with the
            // catalog's area names.
            LaunchedEffect(programsRetryKey, foregroundResumeKey, meta?.revision, isNetworkOnlineNow, isInitializing) {
                if (isInitializing) return@LaunchedEffect
                programsNowEpochMs = System.currentTimeMillis()
                val manual = programsRetryKey != handledProgramsRequest ||
                    programsRefreshStatus == ProgramsRefreshStatus.Checking
                handledProgramsRequest = programsRetryKey
                // The stored catalog is read only once. programsCacheChecked is set even when
                // nothing is stored, which moves the programs UI from Loading to Unavailable.
                if (programsCatalog == null) {
                    programsCatalog = withContext(Dispatchers.IO) { programsRepository.loadStored() }
                    programsCacheChecked = true
                }
                // Area locations come from the catalog, so they are re-read on every run,
                // including after a revision change.
                programsAreas = withContext(Dispatchers.IO) { repository.programAreaLocations() }
                // A busy or offline run reports Failed only when it was manual, which is what
                // moves a Checking status set by requestProgramsCheck to a result.
                if (checkingPrograms || !isNetworkOnlineNow) {
                    if (manual) {
                        programsRefreshStatus = ProgramsRefreshStatus.Failed
                    }
                    return@LaunchedEffect
                }
                checkingPrograms = true
                try {
                    val before = programsCatalog
                    val refreshed = withContext(Dispatchers.IO) {
                        programsFeed.refresh(programsRepository, before, this@MainActivity)
                    }
                    programsCatalog = refreshed
                    programsNowEpochMs = System.currentTimeMillis()
                    if (manual) {
                        // Current means the refresh returned a catalog equal to the one it was
                        // given.
                        programsRefreshStatus = if (refreshed == before) {
                            ProgramsRefreshStatus.Current
                        } else {
                            ProgramsRefreshStatus.Updated
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (manual) {
                        programsRefreshStatus = ProgramsRefreshStatus.Failed
                    }
                } finally {
                    checkingPrograms = false
                }
            }
            // Recomputed only when the rows, the saved ids or the set of areas with programs
            // change.
            val cardModels = remember(rows, savedAreaIds, areaIdsWithActivePrograms) {
                rows.toCardModels(repository, savedAreaIds, areaIdsWithActivePrograms)
            }
            // Loading takes priority during any load, retries included. checkNotNull is needed
            // because meta is a delegated var, which Kotlin cannot smart-cast.
            val uiState = when {
                isInitializing -> CatalogUiState.Loading
                !loadFailed && meta != null -> CatalogUiState.Loaded(
                    checkNotNull(meta),
                    cardModels,
                    unfilteredMatchCount
                )
                else -> CatalogUiState.Unavailable
            }
            // Leaving an area opened from Programs returns to that tab. Otherwise, on Areas the
            // area id is kept so the list can scroll back to it. selectedAreaId is read there
            // before it is cleared at the end.
            val goBack: () -> Unit = {
                if (openedAreaFromPrograms) {
                    activeDestinationName = "PROGRAMS"
                } else if (activeDestination == AppDestination.AREAS) {
                    returnFocusTo = selectedAreaId
                }
                openedAreaFromPrograms = false
                detailDistanceFix = null
                offlinePanelAreaId = null
                selectedAreaId = null
            }

            val isDark = isSystemInDarkTheme()
            // The palette follows the system dark setting on every recomposition.
            MaterialTheme(colorScheme = if (isDark) NightColors else DayColors) {
                // The content gets state values plus setters; all state stays owned by this
                // composition.
                MainActivityContent(
                    onBack = goBack,
                    activeDestination = activeDestination,
                    onDestinationChange = { activeDestinationName = it.name },
                    activePrograms = activePrograms,
                    programsUiState = programsUiState,
                    onToggleSavedArea = toggleSavedArea,
                    offlineMapController = offlineMapController,
                    isNetworkOnline = isNetworkOnlineNow,
                    selectedAreaId = selectedAreaId,
                    onSelectedAreaIdChange = { selectedAreaId = it },
                    selectedAreaDetail = selectedAreaDetail,
                    officialMaps = officialMaps,
                    savedAreaIds = savedAreaIds,
                    programsNowEpochMs = programsNowEpochMs,
                    openedAreaFromPrograms = openedAreaFromPrograms,
                    onOpenedAreaFromProgramsChange = { openedAreaFromPrograms = it },
                    detailDistanceFix = detailDistanceFix,
                    onDetailDistanceFixChange = { detailDistanceFix = it },
                    offlinePanelAreaId = offlinePanelAreaId,
                    onOfflinePanelAreaIdChange = { offlinePanelAreaId = it },
                    coroutineScope = coroutineScope,
                    listState = listState,
                    programsListState = programsListState,
                    appUpdates = appUpdates,
                    showSettingsSheet = showSettingsSheet,
                    onShowSettingsSheetChange = { showSettingsSheet = it },
                    appInForeground = appInForeground,
                    locationController = locationController,
                    uiState = uiState,
                    filters = filters,
                    viewMode = viewMode,
                    query = query,
                    onQueryChange = { query = it },
                    onViewModeChange = { viewModeName = it.name },
                    selectedMapAreaId = selectedMapAreaId,
                    onSelectedMapAreaIdChange = { selectedMapAreaId = it },
                    onToggleSavedOnly = toggleSavedOnly,
                    savedOnly = savedOnly,
                    onSetRadius = setRadius,
                    onToggleActivity = toggleActivity,
                    onSetTrailFilter = setTrailFilter,
                    onClearFilters = clearFilters,
                    showFilterSheet = showFilterSheet,
                    onShowFilterSheetChange = { showFilterSheet = it },
                    approxBannerDismissed = approxBannerDismissed,
                    onApproxBannerDismissedChange = { approxBannerDismissed = it },
                    activeUserFix = activeUserFix,
                    onRequestProgramsCheck = requestProgramsCheck,
                    areasUpdate = areasUpdate,
                    programsFilters = programsFilters,
                    programsQuery = programsQuery,
                    onProgramsQueryChange = { programsQuery = it },
                    onProgramsDateWindowChange = { programsDateWindowName = it.name },
                    onProgramsLocationChange = { programsLocationName = it.name },
                    onSetProgramsRadius = setProgramsRadius,
                    onProgramsNoRegOnlyChange = { programsNoRegOnly = it },
                    seasonScreenState = seasonScreenState,
                    savedInCatalogCount = savedInCatalogCount,
                    returnFocusTo = returnFocusTo,
                    onReturnFocusHandled = { returnFocusTo = null },
                    openableOfflineAreaIds = openableOfflineAreaIds,
                    programsRefreshStatus = programsRefreshStatus,
                    checkingPrograms = checkingPrograms,
                    onRetry = { retryKey += 1 },
                    programsAreas = programsAreas,
                    repository = repository,
                    seasonCache = seasonCache,
                    downloadedSeasons = downloadedSeasons,
                    bundledSeasons = bundledSeasons,
                    downloadedAreaRules = downloadedAreaRules,
                    bundledAreaMatches = bundledAreaMatches,
                    seasonsLoaded = seasonsLoaded,
                    seasonsChecking = seasonsChecking,
                    seasonManualStatus = seasonManualStatus,
                    onCheckSeasons = { refreshSeasons(manual = true) },
                    meta = meta,
                    isInitializing = isInitializing
                )
            }
        }
    }
}
