/*
 * Renders one page of a saved PDF at a width scaled by the zoom factor, showing it in a two-way
 * scrolling box, a failure message, or a spinner while loading. The caller owns the page, page
 * count and zoom states; this code reads page and zoom, and writes the page count after each
 * successful render.
 */
package org.garrero.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource

@Composable
internal fun BoxWithConstraintsScope.SavedAreaPdfPageContent(
    saved: SavedAreaPdf,
    page: MutableIntState,
    pageCount: MutableIntState,
    name: String,
    zoom: MutableIntState,
) {
    val density = LocalDensity.current
    // Zoom is a factor, so zoom 2 with a 400dp max width gives an 800dp page.
    val pageWidth = maxWidth * zoomOf(zoom)
    val widthPx = with(density) { pageWidth.roundToPx() }
    // Rendering reruns whenever the file, page index or pixel width changes, and the spinner shows
    // until the new result arrives.
    val rendered by produceState<Result<RenderedPdfPage>?>(
        initialValue = null,
        saved.file,
        pageOf(page),
        widthPx,
    ) {
        with(RenderedPdfProducer(saved, page, widthPx)) { produce() }
    }
    // A failed render leaves this null while rendered is not null, which selects the error branch
    // below.
    val current = rendered?.getOrNull()
    // Keep the shared page count in sync with the rendered document.
    LaunchedEffect(current?.pageCount) { PdfCountUpdater(current, pageCount).update() }
    when {
        // Keying on the page index gives each page fresh scroll states, so a new page opens at the
        // top-left corner.
        current != null -> key(pageOf(page)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .horizontalScroll(rememberScrollState())
                    .verticalScroll(rememberScrollState()),
                Alignment.TopStart,
            ) {
                Image(
                    bitmap = current.bitmap.asImageBitmap(),
                    contentDescription = stringResource(
                        R.string.area_pdf_page_description,
                        name,
                        pageOf(page) + 1,
                    ),
                    modifier = Modifier.size(pageWidth, pageWidth * (current.bitmap.height.toFloat() / current.bitmap.width)),
                    alignment = Alignment.TopStart,
                )
            }
        }
        rendered != null -> PdfStatus(stringResource(R.string.area_pdf_open_failed, name))
        else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
    }
}

/**
 * The zoom steps 1 to 3 are the multiplier itself, so 2 doubles the width.
 */
private fun zoomOf(zoom: MutableIntState): Float = zoom.intValue.toFloat()

private fun pageOf(page: MutableIntState): Int = page.intValue
