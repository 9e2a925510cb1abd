/*
 * Pairs a rendered page bitmap with the document's page count.
 */
package org.garrero.app

import android.graphics.Bitmap

internal data class RenderedPdfPage(
    val bitmap: Bitmap,
    val pageCount: Int,
)
