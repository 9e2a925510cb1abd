/*
 * Pairs a rendered page bitmap with a count; the class is private to this file.
 */
package org.garrero.app

import android.graphics.Bitmap

private data class RenderedPdfPage(
    val bitmap: Bitmap,
    val count: Int,
)
