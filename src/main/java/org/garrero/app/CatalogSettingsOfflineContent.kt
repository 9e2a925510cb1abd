/*
 * Renders the offline-maps section of catalog settings as one column: an optional in-progress
 * download row with a cancel button, then either an empty-state message or a summary of saved
 * regions followed by one row per region. The stackCompactLayout flag switches each row between
 * stacked and side-by-side forms. Delete taps write the chosen region into the shared
 * pendingDeleteRegion state instead of deleting anything here. Open taps go through onOpenArea,
 * enabled per region by openableAreaIds or, when that set is null, by the loaded catalog items.
 * SavedOfflineRegionRow draws one region with its counties and size, and OfflineCancelButton stops
 * the running download through the controller.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Captures every input at construction, and invoke draws the whole section from those values
 * alone.
 */
internal class CatalogSettingsOfflineContent(
    private val activeDownload: AreaOfflineMapState.Downloading?,
    private val stackCompactLayout: Boolean,
    private val savedRegions: List<SavedOfflineRegionSummary>,
    private val borderColor: Color,
    private val offlineMapController: OfflineMapController,
    private val onOpenArea: ((String) -> Unit)?,
    private val openableAreaIds: Set<String>?,
    private val uiState: CatalogUiState,
    private val pendingDeleteRegion: MutableState<SavedOfflineRegionSummary?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val dl = activeDownload
            if (dl != null) {
                // The percentage is rounded and clamped to 0..99, so a fraction of 0.996 rounds to
                // 100 but shows 99, and a download never reads as finished while still in this
                // state. A null fraction leaves pct null.
                val pct =
                    dl.progressFraction?.let { frac ->
                        ((frac * 100f).roundToInt()).coerceIn(0, 99)
                    }
                // Falls back to the preparing text when the download is indeterminate or has no
                // fraction, even if one of the two conditions would allow a percentage.
                val label =
                    if (!dl.isIndeterminate && pct != null) {
                        stringResource(
                            R.string.catalog_settings_offline_downloading_pct,
                            dl.areaName,
                            pct,
                        )
                    } else {
                        stringResource(R.string.catalog_settings_offline_downloading_prep, dl.areaName)
                    }
                val cancelCd =
                    stringResource(R.string.offline_map_strip_action_cancel_cd, dl.areaName)
                // Built once so both layouts place the same button with the same accessibility
                // description naming the area.
                val cancelButton: @Composable () -> Unit = {
                    OfflineCancelButton(
                        controller = offlineMapController,
                        state = dl,
                        cancelDescription = cancelCd,
                    )
                }
                // The compact layout stacks the label above the button. Otherwise the label takes
                // the remaining width through weight and the button sits at the row's end.
                if (stackCompactLayout) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = label,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        cancelButton()
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = label,
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .padding(end = 8.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        cancelButton()
                    }
                }
                // This divider only separates the download row from the saved-region list that
                // follows. With no regions, nothing comes after it, so it is skipped.
                if (savedRegions.isNotEmpty()) {
                    HorizontalDivider(thickness = 1.dp, color = borderColor)
                }
            }
            // The empty state appears only when there is neither a saved region nor an active
            // download. A download with no saved regions shows just the download row.
            if (savedRegions.isEmpty() && dl == null) {
                Text(
                    text = stringResource(R.string.catalog_settings_offline_empty_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = stringResource(R.string.catalog_settings_offline_empty_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (savedRegions.isNotEmpty()) {
                // The summary joins a pluralized area count with the controller's total downloaded
                // bytes formatted as megabytes.
                SettingsFactRow(
                    label = stringResource(R.string.catalog_settings_offline_summary_label),
                    value =
                        stringResource(
                            R.string.catalog_settings_offline_summary_value,
                            pluralStringResource(
                                R.plurals.area_count,
                                savedRegions.size,
                                savedRegions.size,
                            ),
                            formatOfflineMapMegabytes(offlineMapController.totalDownloadedBytes),
                        ),
                )
                for (region in savedRegions) {
                    // Each region is preceded by a divider, which also separates the first region
                    // from the summary row.
                    HorizontalDivider(thickness = 1.dp, color = borderColor)
                    // Opening requires a callback. If openableAreaIds is given, membership in that
                    // set decides. Only when the set is null does the check fall back to whether a
                    // Loaded catalog contains the area id, and any other ui state gives false.
                    val canOpen =
                        onOpenArea != null &&
                            (
                                openableAreaIds?.contains(region.areaId)
                                    ?: ((uiState as? CatalogUiState.Loaded)?.items?.any {
                                        it.id == region.areaId
                                    } == true)
                            )
                    // Delete only stores the region in pendingDeleteRegion for whatever observes
                    // that state. The open callback passes the region's areaId and does nothing if
                    // onOpenArea is null.
                    SavedOfflineRegionRow(
                        region = region,
                        stackCompactLayout = stackCompactLayout,
                        canOpenAreaOnList = canOpen,
                        onOpenArea = { onOpenArea?.invoke(region.areaId) },
                        onDeleteOfflineMap = { pendingDeleteRegion.value = region },
                    )
                }
            }
        }
    }
}

@Composable
private fun SavedOfflineRegionRow(
    region: SavedOfflineRegionSummary,
    stackCompactLayout: Boolean,
    canOpenAreaOnList: Boolean,
    onOpenArea: () -> Unit,
    onDeleteOfflineMap: () -> Unit,
) {
    val size = formatOfflineMapMegabytes(region.sizeBytes)
    val details: @Composable () -> Unit = {
        Text(
            text = region.areaName,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = region.countiesLabel?.let {
                stringResource(R.string.catalog_settings_offline_row_county_size, it, size)
            } ?: size,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val actions: @Composable () -> Unit = {
        Row {
            if (canOpenAreaOnList) {
                TextButton(onClick = onOpenArea, modifier = Modifier.sizeIn(minHeight = 48.dp)) {
                    Text(stringResource(R.string.catalog_settings_offline_open_area_action))
                }
            }
            TextButton(onClick = onDeleteOfflineMap, modifier = Modifier.sizeIn(minHeight = 48.dp)) {
                Text(stringResource(R.string.offline_map_strip_action_remove))
            }
        }
    }
    // Like the download row, the compact layout puts the buttons below the text.
    if (stackCompactLayout) {
        Column {
            details()
            actions()
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) { details() }
            actions()
        }
    }
}

@Composable
private fun OfflineCancelButton(
    controller: OfflineMapController,
    state: AreaOfflineMapState.Downloading,
    cancelDescription: String,
) {
    OutlinedButton(
        onClick = { controller.cancelDownload(state.areaId) },
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics { contentDescription = cancelDescription },
    ) {
        Text(stringResource(R.string.offline_map_strip_action_cancel))
    }
}
