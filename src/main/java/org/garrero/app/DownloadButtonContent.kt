/*
 * Builds FlowRow content that places DownloadOfflineMapButton, passing the accessibility
 * description and the download callback through unchanged.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadButtonContent(
    downloadCd: String,
    onDownload: () -> Unit,
): @Composable FlowRowScope.() -> Unit =
    { DownloadOfflineMapButton(downloadCd, onDownload) }
