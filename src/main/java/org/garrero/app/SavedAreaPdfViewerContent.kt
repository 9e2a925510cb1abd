/*
 * Lays out a saved-area PDF screen as a top-aligned column: a title row with a close action, an
 * optional page counter, page and zoom controls, then the viewer filling the rest. The same page,
 * page-count and zoom state holders are passed to both the controls and the viewer box, so a
 * change made through either one recomposes the other parts that read it.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Callers render it by invoking the instance as a function inside composition, and it keeps no
 * state of its own beyond the holders it is given.
 */
internal class SavedAreaPdfViewerContent(
    private val title: String,
    private val onClose: () -> Unit,
    private val pageCount: MutableIntState,
    private val selectedPage: MutableIntState,
    private val zoomFactor: MutableIntState,
    private val saved: SavedAreaPdf,
    private val name: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.Center,
            ) {
                PdfTitleRow(title, onClose)
            }
            // The page counter is only shown for multi-page documents.
            if (pageCount.value > 1) {
                // The page state is zero-based, so on page 0 of 5 the label receives 1 and 5.
                PdfStatus(stringResource(R.string.area_pdf_page_number, selectedPage.value + 1, pageCount.value))
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SavedAreaPdfViewerFlowRowControls(selectedPage, zoomFactor, pageCount)(this)
            }
            // The viewer takes the remaining height of the column.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                propagateMinConstraints = false,
            ) {
                SavedAreaPdfPageContent(saved, selectedPage, pageCount, name, zoomFactor)
            }
        }
    }
}

// The title, marked as a heading, and the close button; the flow row wraps the button below a
// long title.
@Composable
private fun PdfTitleRow(title: String, onClose: () -> Unit) {
    Text(
        text = title,
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
    PdfButton(label = stringResource(R.string.area_pdf_close), onClick = onClose)
}
