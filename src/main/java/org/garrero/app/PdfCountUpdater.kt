/*
 * Copies a rendered page's count into shared state; a null page leaves it unchanged.
 */
package org.garrero.app

import androidx.compose.runtime.MutableIntState

internal class PdfCountUpdater(
    private val renderedPage: RenderedPdfPage?,
    private val pageCount: MutableIntState,
) {
    suspend fun update() {
        renderedPage?.let { pageCount.intValue = it.pageCount }
    }
}
