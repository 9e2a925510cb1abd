/*
 * The offline basemap strip of an area: a title and a subtitle for the area's AreaOfflineMapState,
 * a progress bar while it downloads, and the buttons that state offers: download (with the size
 * estimate of planOfflineRegion), cancel, try again and dismiss, or remove after a confirmation.
 * OfflineRemoveDialog is that confirmation, shared with the offline maps of the settings sheet.
 * The other OfflineMapStrip is the compact offline badge for a badge mode.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlin.math.roundToInt

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OfflineMapStrip(
    area: AreaSummary,
    preparedTrails: List<PreparedTrail>,
    state: AreaOfflineMapState,
    isOnline: Boolean,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onClearError: () -> Unit,
    onDelete: () -> Unit,
) {
    // Null when the area is too large to save; the controller would refuse it the same way.
    val plan = remember(area, preparedTrails) { planOfflineRegion(area, preparedTrails) }
    val showRemoveConfirm = rememberSaveable(area.id) { mutableStateOf(false) }
    // Like the settings list, a download shows a percentage only once its size is known, and
    // never 100 before it is saved.
    val percent = (state as? AreaOfflineMapState.Downloading)
        ?.takeIf { !it.isIndeterminate }
        ?.progressFraction
        ?.let { ((it * 100f).roundToInt()).coerceIn(0, 99) }
    val (title, subtitle) = when (state) {
        AreaOfflineMapState.NotDownloaded -> when {
            plan == null -> stringResource(R.string.offline_map_strip_title_unavailable) to
                stringResource(R.string.offline_map_error_tile_limit)
            !isOnline -> stringResource(R.string.offline_map_strip_title_offline_unsaved) to
                stringResource(R.string.offline_map_strip_subtitle_offline_unsaved)
            else -> stringResource(R.string.offline_map_strip_title_idle) to
                stringResource(R.string.offline_map_strip_subtitle_idle_estimate, formatOfflineMapMegabytes(plan.estimatedBytes))
        }
        is AreaOfflineMapState.Downloading -> {
            val downloadingTitle = if (percent != null) {
                stringResource(R.string.offline_map_strip_title_downloading_pct, percent.toString())
            } else {
                stringResource(R.string.offline_map_strip_title_downloading_indeterminate)
            }
            // Bytes once any have arrived, the tile count before.
            downloadingTitle to if (state.downloadedBytes > 0) {
                stringResource(R.string.offline_map_strip_subtitle_downloading_bytes, formatOfflineMapMegabytes(state.downloadedBytes))
            } else {
                stringResource(
                    R.string.offline_map_strip_subtitle_downloading_tiles,
                    NumberFormat.getIntegerInstance().format(state.completedTiles),
                )
            }
        }
        is AreaOfflineMapState.Downloaded -> stringResource(R.string.offline_map_strip_title_downloaded) to
            stringResource(R.string.offline_map_strip_subtitle_downloaded)
        is AreaOfflineMapState.Error -> stringResource(R.string.offline_map_strip_title_error) to stringResource(
            when (state.reason) {
                OfflineMapErrorReason.OFFLINE -> R.string.offline_map_error_offline
                OfflineMapErrorReason.STORAGE -> R.string.offline_map_error_storage
                OfflineMapErrorReason.TILE_LIMIT -> R.string.offline_map_error_tile_limit
                OfflineMapErrorReason.GENERIC -> R.string.offline_map_error_generic
            },
        )
    }
    // Offline, or too large, an unsaved map offers no download.
    val buttons: (@Composable FlowRowScope.() -> Unit)? = when (state) {
        AreaOfflineMapState.NotDownloaded -> if (isOnline && plan != null) {
            DownloadButtonContent(stringResource(R.string.offline_map_strip_action_download_cd), onDownload)
        } else {
            null
        }
        is AreaOfflineMapState.Downloading ->
            CancelDownloadButtonContent(onCancel, stringResource(R.string.offline_map_strip_action_cancel_cd, area.name))
        is AreaOfflineMapState.Downloaded -> RemoveButtonRowContent(
            RemoveConfirmButtonContent(showRemoveConfirm, stringResource(R.string.offline_map_strip_action_remove_cd)),
        )
        is AreaOfflineMapState.Error -> RetryDismissRowContent(
            onDownload,
            stringResource(R.string.offline_map_strip_action_try_again_cd),
            onClearError,
            stringResource(R.string.offline_map_strip_action_dismiss_error_cd),
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (state is AreaOfflineMapState.Downloading) {
            if (percent != null) {
                val progressState = stringResource(R.string.offline_map_strip_progress_state, percent.toString())
                LinearProgressIndicator(
                    progress = { percent / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { stateDescription = progressState },
                )
            } else {
                val progressState = stringResource(R.string.offline_map_strip_progress_indeterminate_state)
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { stateDescription = progressState },
                )
            }
        }
        if (buttons != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = buttons)
        }
    }
    if (showRemoveConfirm.value && state is AreaOfflineMapState.Downloaded) {
        OfflineRemoveDialog(
            title = R.string.offline_map_remove_dialog_title,
            body = if (isOnline) R.string.offline_map_remove_dialog_body_online else R.string.offline_map_remove_dialog_body_offline,
            confirmLabel = R.string.offline_map_dialog_confirm_remove,
            onConfirm = onDelete,
            onDismiss = { showRemoveConfirm.value = false },
        )
    }
}

/**
 * The offline badge for [mode], in the words of OfflineMapStatusPill (nothing for NONE), in [tint],
 * its text scaled by [fontScalePreset] and tighter when [compact].
 */
@Composable
internal fun OfflineMapStrip(
    mode: OfflineBasemapBadgeMode,
    compact: Boolean,
    tint: Color,
    fontScalePreset: Float,
    modifier: Modifier,
) {
    val label = offlineBadgeLabel(mode) ?: return
    val style = MaterialTheme.typography.labelMedium
    Text(
        text = label,
        color = tint,
        style = style.copy(fontSize = style.fontSize * fontScalePreset),
        modifier = modifier.padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 2.dp else 4.dp),
    )
}

@Composable
internal fun DownloadOfflineMapButton(downloadCd: String, onDownload: () -> Unit) {
    Button(
        onClick = onDownload,
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics { contentDescription = downloadCd },
    ) {
        Text(stringResource(R.string.offline_map_strip_action_download))
    }
}

/** Asks before offline maps are deleted; confirming closes the dialog, then calls onConfirm. */
@Composable
internal fun OfflineRemoveDialog(
    title: Int,
    body: Int,
    confirmLabel: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(body)) },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
            ) { Text(stringResource(confirmLabel)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.offline_map_dialog_cancel)) }
        },
    )
}
