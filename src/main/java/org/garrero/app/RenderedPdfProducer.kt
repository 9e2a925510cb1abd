/*
 * Renders the currently selected page of a saved-area PDF to a bitmap on the IO dispatcher. The
 * result is published as a Result through produce-state, so failures are reported rather than
 * thrown. The renderer's page count travels with the bitmap.
 */
package org.garrero.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class RenderedPdfProducer(
    private val pdf: SavedAreaPdf,
    private val page: MutableIntState,
    private val widthPx: Int,
) {
    suspend fun ProduceStateScope<Result<RenderedPdfPage>?>.produce() {
            // Clearing the value first lets observers show a loading state while the new page
            // renders.
            value = null
            value = withContext(Dispatchers.IO) {
                // A bad page index or an unreadable file becomes a failed Result instead of an
                // exception.
                runCatching {
                    pdf.file.withPdfRenderer { renderer ->
                        renderer.openPage(page.intValue).use { pdfPage ->
                            // Fit the requested width, but keep the longest side at most 2800 px.
                            val scale = min(
                                widthPx.toFloat() / pdfPage.width,
                                2800f / max(pdfPage.width, pdfPage.height),
                            )
                            // For example, a width of 1080 and a 612 by 792 page give a scale of
                            // min(1.765, 3.535), which produces a 1080 by 1398 bitmap. The
                            // coercion keeps both sides at least 1, because createBitmap rejects
                            // zero sizes.
                            val bitmap = Bitmap.createBitmap(
                                (pdfPage.width * scale).roundToInt().coerceAtLeast(1),
                                (pdfPage.height * scale).roundToInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                            // Transparent page areas render over white rather than clear pixels.
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            pdfPage.render(
                                bitmap,
                                null,
                                null,
                                android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                            )
                            // The total page count is returned with the bitmap so the viewer can
                            // update its page limits.
                            RenderedPdfPage(bitmap, renderer.pageCount)
                        }
                    }
                }
            }
        }
}
