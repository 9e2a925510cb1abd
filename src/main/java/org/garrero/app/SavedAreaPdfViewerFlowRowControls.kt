/*
 * Draws the PDF viewer's page and zoom buttons inside a flow row and changes the shared page and
 * zoom state when they are clicked. Previous and next appear only when there is more than one
 * page. Zoom in needs at least one page.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

internal class SavedAreaPdfViewerFlowRowControls(
    private val page: MutableIntState,
    private val zoom: MutableIntState,
    private val pageCount: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) = with(scope) {
            // Each button's enabled check keeps page within 0 until pageCount. For example, with 3
            // pages and page 2, next is disabled.
            if (pageCount.intValue > 1) {
                PdfButton(
                    label = stringResource(R.string.area_pdf_previous),
                    enabled = page.intValue > 0,
                    onClick = { page.intValue -= 1 },
                )
                PdfButton(
                    label = stringResource(R.string.area_pdf_next),
                    enabled = page.intValue + 1 < pageCount.intValue,
                    onClick = { page.intValue += 1 },
                )
            }
            // Zoom in stops at 3 and zoom out stops at 1, so zoom stays within 1 to 3 if it starts
            // there.
            PdfButton(
                label = stringResource(R.string.area_pdf_zoom_in),
                enabled = pageCount.intValue > 0 && zoom.intValue < 3,
                onClick = { zoom.intValue += 1 },
            )
            PdfButton(
                label = stringResource(R.string.area_pdf_zoom_out),
                enabled = zoom.intValue > 1,
                onClick = { zoom.intValue -= 1 },
            )
        }
}
