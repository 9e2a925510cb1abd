/*
 * Adds an update check that runs only when the app's package name equals DEBUG_PACKAGE.
 * rememberAppUpdates fetches a manifest through AppUpdateClient, caches the raw body in shared
 * preferences and returns the result as AppUpdateControls. AppUpdatesSection shows those controls
 * as a block with a manual check button, a status line, a download button and per-build notes.
 * AppUpdateNoticeHost shows a one-time snackbar for a build that an automatic check has confirmed.
 * claimAppUpdateNotice stores the highest build code already announced, so each build is announced
 * at most once across launches.
 */
package org.garrero.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal const val APK_BASE = "https://updates.example/applications/mooutdoors/android/"
internal const val APK_NAME = "missourip-outdoors-app-debug.apk"
internal const val DEBUG_PACKAGE = "org.garrero.app.debug"
internal const val MAX_MANIFEST_BYTES = 16_384
internal const val MAX_PREVIOUS_BUILDS = 6

/**
 * Returns true only for a build code above the stored one and stores it at once. With nothing
 * stored (0), build 42 is written and returns true. A second call with 42, or any call with 41,
 * returns false.
 */
fun SharedPreferences.claimAppUpdateNotice(buildCode: Long): Boolean {
    val shown = getLong("lastLaunchNotice", 0L)
    if (buildCode <= shown) return false
    edit().putLong("lastLaunchNotice", buildCode).apply()
    return true
}

@Composable
fun rememberAppUpdates(
    isOnline: Boolean,
    foregroundResumeKey: Int,
): AppUpdateControls? {
    val context = LocalContext.current
    // For any other package this returns null, so callers can show no update UI at all.
    if (context.packageName != DEBUG_PACKAGE) return null
    val packageInfo = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
    val installedCode = PackageInfoCompat.getLongVersionCode(packageInfo)
    val prefs = remember(context) {
        context.getSharedPreferences("android-updates", Context.MODE_PRIVATE)
    }
    val client = remember { AppUpdateClient() }
    val scope = rememberCoroutineScope()
    val currentlyOnline = rememberUpdatedState(isOnline)
    // Restores the last cached manifest so a known update can show before any network call. An
    // unreadable cached body gives null instead of an exception.
    val newest = remember(prefs) {
        mutableStateOf(
            prefs.getString("manifest", null)
                ?.let { runCatching { AppUpdateManifest.read(it) }.getOrNull() },
        )
    }
    // Set only by automatic checks, so a manifest restored from the cache alone never produces a
    // launch notice.
    val confirmedLaunchBuild = remember { mutableStateOf<Long?>(null) }
    val status = remember { mutableStateOf(AppUpdateStatus.Idle) }
    val busy = remember { mutableStateOf(false) }

    // Fetches and caches the latest manifest; automatic checks confirm the build for the launch notice.
    fun check(manual: Boolean) {
        // Skips the call while a check is running, so overlapping fetches never race on newest and
        // status.
        if (busy.value) return
        // When offline, only a manual check reports Failed. Automatic checks stay silent.
        if (!currentlyOnline.value) {
            if (manual) status.value = AppUpdateStatus.Failed
            return
        }
        busy.value = true
        if (manual) status.value = AppUpdateStatus.Checking
        scope.launch {
            try {
                // The body is cached only after read returns, so a body that fails to parse never
                // replaces a good cached manifest.
                val fetched = withContext(Dispatchers.IO) {
                    val body = client.manifest()
                    AppUpdateManifest.read(body).also {
                        prefs.edit().putString("manifest", body).apply()
                    }
                }
                newest.value = fetched
                if (!manual) confirmedLaunchBuild.value = fetched.versionCode
                // Automatic checks leave status at Idle, so the section shows a status message
                // only after the user asked for a check.
                status.value = when {
                    !manual -> AppUpdateStatus.Idle
                    fetched.isNewerThan(installedCode) -> AppUpdateStatus.Available
                    else -> AppUpdateStatus.Current
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope, for example when this leaves composition,
                // ends the coroutine and is not reported as Failed.
                throw cause
            } catch (_: Exception) {
                if (manual) status.value = AppUpdateStatus.Failed
            } finally {
                // Runs on success, failure and cancellation, so the check button is always enabled
                // again.
                busy.value = false
            }
        }
    }

    // Runs again when connectivity changes or foregroundResumeKey changes, and on first
    // composition while online.
    LaunchedEffect(isOnline, foregroundResumeKey) {
        if (isOnline) check(false)
    }

    val available = newest.value?.takeIf { it.isNewerThan(installedCode) }
    // A notice exists only when the newer available build is the one the last automatic fetch
    // confirmed. The claim lambda defers the preference write until the host actually shows it.
    val launchNotice = available?.versionCode
        ?.takeIf { it == confirmedLaunchBuild.value }
        ?.let { buildCode -> AppUpdateLaunchNotice(buildCode) { prefs.claimAppUpdateNotice(buildCode) } }

    return AppUpdateControls(
        installedVersion = packageInfo.versionName.orEmpty(),
        installedCode = installedCode,
        available = available,
        status = status.value,
        busy = busy.value,
        launchNotice = launchNotice,
        onCheck = { check(true) },
    )
}

@Composable
fun AppUpdateNoticeHost(
    notice: AppUpdateLaunchNotice?,
    readyToShow: Boolean,
    onViewUpdate: () -> Unit,
) {
    val hostState = remember { SnackbarHostState() }
    val message = stringResource(R.string.app_updates_available)
    val actionLabel = stringResource(R.string.app_updates_view)
    val latestViewUpdate = rememberUpdatedState(onViewUpdate)
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Narrow screens and large fonts put the action below the message.
    val stacked = configuration.screenWidthDp < 360 || density.fontScale >= 1.3f
    // Restarts for each new build code or readiness change. The notice is neither claimed nor
    // shown while readyToShow is false, so it stays available for later.
    LaunchedEffect(notice?.buildCode, readyToShow) {
        if (!readyToShow) return@LaunchedEffect
        // Calling claim stores the build code, so a null notice or a build that was already
        // announced ends the effect without a snackbar.
        if (notice?.claim?.invoke() != true) return@LaunchedEffect
        val choice = hostState.showSnackbar(
            message = message,
            actionLabel = actionLabel,
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // showSnackbar suspends until the snackbar is dismissed or its action is taken. The
        // updated-state holder makes sure the latest callback runs, not the one captured when the
        // effect started.
        if (choice == SnackbarResult.ActionPerformed) latestViewUpdate.value()
    }
    SnackbarHost(hostState) {
        Snackbar(it, actionOnNewLine = stacked)
    }
}

@Composable
fun AppUpdatesSection(
    controls: AppUpdateControls,
    isOnline: Boolean,
    openUrl: ((Uri) -> Boolean)? = null,
) {
    val context = LocalContext.current
    val available = controls.available
    val availableCode = available?.versionCode
    // Keyed on the available build code, so an open failure from one build stops showing once a
    // different build becomes available.
    val openFailed = remember(availableCode) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.app_updates_heading),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = stringResource(
                R.string.app_updates_installed,
                controls.installedVersion,
                controls.installedCode,
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
            onClick = controls.onCheck,
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp),
            enabled = !controls.busy,
        ) { appUpdatesCheckLabel() }
        val message = when (controls.status) {
            AppUpdateStatus.Idle -> null
            AppUpdateStatus.Available -> R.string.app_updates_available
            AppUpdateStatus.Checking -> R.string.app_updates_checking
            AppUpdateStatus.Current -> R.string.app_updates_current
            AppUpdateStatus.Failed -> R.string.app_updates_failed
        }
        if (message != null) {
            Text(
                text = stringResource(message),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // With no newer build, the section ends after the check button and status line.
        val update = controls.available ?: return@Column
        // Requires builtAt to parse as an ISO instant. requireNotNull throws otherwise. The date
        // is shown as a Missouri calendar date.
        Text(
            text = stringResource(
                R.string.app_updates_available_build,
                update.versionName,
                update.versionCode,
                formatSeasonDate(currentMissouriDate(requireNotNull(parseIsoInstantEpochMs(update.builtAt)))),
            ),
            style = MaterialTheme.typography.titleSmall,
        )
        // An injected openUrl takes precedence over launchBrowser. Either way, a false result sets
        // openFailed and shows the unavailable message.
        OutlinedButton(
            onClick = {
                val uri = Uri.parse(update.downloadUrl)
                openFailed.value = !(openUrl?.invoke(uri) ?: launchBrowser(context, uri))
            },
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp),
            enabled = isOnline,
        ) { appUpdatesLinkLabel() }
        Text(
            text = stringResource(
                if (isOnline) R.string.app_updates_browser else R.string.app_updates_offline,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        if (openFailed.value) {
            Text(
                stringResource(R.string.area_link_unavailable),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // Only notes for builds the installed code doesn't already have are shown. With none, the
        // notes heading is skipped too.
        val notes = update.notesSince(controls.installedCode)
        if (notes.isEmpty()) return@Column
        Text(
            stringResource(R.string.app_updates_whats_new),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        // A build-number subheading is added only when notes span several builds. A single build's
        // changes are listed directly.
        notes.forEach { item ->
            if (notes.size > 1) Text(
                stringResource(R.string.app_updates_notes_build, item.versionCode),
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.labelLarge,
            )
            item.changes.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun appUpdatesCheckLabel() {
    Text(stringResource(R.string.app_updates_check))
}

@Composable
private fun appUpdatesLinkLabel() {
    Text(stringResource(R.string.app_updates_download))
}

/**
 * Opens the link in the app that views it (the browser, or a maps app for a geo: link); false
 * when no app can open it.
 */
internal fun launchBrowser(context: Context, uri: Uri): Boolean =
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
