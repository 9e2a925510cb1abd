/*
 * Builds the offline part of an area's detail list from three headed blocks: a basemap block, a
 * map PDF block and a brochure PDF block. The basemap block shows either a short unavailable note
 * or an OfflineMapStrip whose download, cancel, clear-error and delete callbacks call the shared
 * OfflineMapController. Both PDF blocks are always rendered through AreaPdfControls, whatever the
 * geometry or basemap state. AreaOfflinePanel is the detail list's item around it: how many of
 * the area's maps are saved offline, and the button that opens the section in place for one area
 * at a time (offlinePanelAreaId) and closes it again.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class AreaOfflineSection(
    private val hasAnyGeometry: Boolean,
    private val offlineMapState: AreaOfflineMapState,
    private val area: AreaSummary,
    private val preparedTrails: List<PreparedTrail>,
    private val isOnline: Boolean,
    private val offlineMapController: OfflineMapController,
    private val officialMapUrl: String,
    private val brochureUrl: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            DetailHeading(stringResource(R.string.area_offline_basemap))
            // The note replaces the strip only when both hold; any other state keeps the strip
            // even without geometry, so an existing or running download can still be cancelled,
            // cleared or deleted.
            if (!hasAnyGeometry && offlineMapState == AreaOfflineMapState.NotDownloaded) {
                Text(
                    text = stringResource(R.string.area_offline_basemap_unavailable),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Each callback is remembered against exactly the values it captures, so the strip
                // receives the same lambda across recompositions and a new one as soon as the
                // controller, area or trails change. Only download captures preparedTrails, so
                // only its key list includes them.
                val download = remember(offlineMapController, area, preparedTrails) {
                    { offlineMapController.downloadArea(area, preparedTrails) }
                }
                val cancel = remember(offlineMapController, area) {
                    { offlineMapController.cancelDownload(area.id) }
                }
                val clearError = remember(offlineMapController, area) {
                    { offlineMapController.clearError(area.id) }
                }
                val delete = remember(offlineMapController, area) {
                    { offlineMapController.deleteArea(area.id, area.name) }
                }
                OfflineMapStrip(
                    area = area,
                    preparedTrails = preparedTrails,
                    state = offlineMapState,
                    isOnline = isOnline,
                    onDownload = download,
                    onCancel = cancel,
                    onClearError = clearError,
                    onDelete = delete,
                )
            }

            DetailHeading(stringResource(R.string.area_offline_map_pdf))
            // Map and brochure controls differ only in AreaPdfKind and URL, and both receive
            // area.id and isOnline.
            AreaPdfControls(
                area.id,
                AreaPdfKind.Map,
                officialMapUrl,
                isOnline,
            )

            DetailHeading(stringResource(R.string.area_offline_brochure_pdf))
            AreaPdfControls(
                area.id,
                AreaPdfKind.Brochure,
                brochureUrl,
                isOnline,
            )
        }
    }
}

/**
 * The count covers both PDFs and the basemap, and reads as checking until the saved PDFs are
 * known. The section gets the area's own document links; a missing one reads as no official PDF.
 */
@Composable
internal fun LazyItemScope.AreaOfflinePanel(
    detail: LoadedAreaDetail,
    offlineMapController: OfflineMapController,
    isNetworkOnline: Boolean,
    offlinePanelAreaId: String?,
    onOfflinePanelAreaIdChange: (String?) -> Unit,
) {
    val area = detail.area
    val offlineMapState = offlineMapController.stateForArea(area.id)
    val savedCount = areaOfflineDownloadCount(area.id, offlineMapState is AreaOfflineMapState.Downloaded)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DetailHeading(stringResource(R.string.area_offline_for_visit))
        Text(
            text = when (savedCount) {
                null -> stringResource(R.string.area_offline_checking)
                0 -> stringResource(R.string.area_offline_no_downloads)
                else -> pluralStringResource(R.plurals.area_offline_saved_count, savedCount, savedCount.toString())
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (offlinePanelAreaId == area.id) {
            val preparedTrails = remember(detail.trails) { prepareAreaTrails(detail.trails) }
            AreaOfflineSection(
                hasAnyGeometry = computeBounds(area, preparedTrails) != null,
                offlineMapState = offlineMapState,
                area = area,
                preparedTrails = preparedTrails,
                isOnline = isNetworkOnline,
                offlineMapController = offlineMapController,
                officialMapUrl = area.officialMap?.url.orEmpty(),
                brochureUrl = area.brochure?.url.orEmpty(),
            ).run { Content() }
            TextButton(onClick = { onOfflinePanelAreaIdChange(null) }) {
                Text(stringResource(R.string.area_offline_back_to_saved))
            }
        } else {
            val manageCd = stringResource(R.string.area_manage_downloads_for, area.name)
            OutlinedButton(
                onClick = { onOfflinePanelAreaIdChange(area.id) },
                modifier = Modifier.semantics { contentDescription = manageCd },
            ) {
                Text(stringResource(R.string.area_manage_downloads))
            }
        }
    }
}
