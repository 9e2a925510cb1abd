/*
 * Checks whether a file begins with the PDF header and opens files for page rendering, closing the
 * renderer and its descriptor when the action ends.
 */
package org.garrero.app

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

/** Upper bound on the size of a stored PDF (50 MiB). */
internal const val MAX_PDF_BYTES = 50L * 1024 * 1024

private val pdfSignature = "%PDF-".encodeToByteArray()

/**
 * Compares the first five bytes; a shorter file reads -1 and fails.
 */
internal fun File.hasPdfSignature(): Boolean =
    inputStream().buffered().use { input ->
        pdfSignature.all { expected -> input.read() == expected.toInt() }
    }

fun <T> File.withPdfRenderer(action: (PdfRenderer) -> T): T {
    val descriptor = ParcelFileDescriptor.open(this, ParcelFileDescriptor.MODE_READ_ONLY)
    // The renderer owns the descriptor once created; close it here only if creation fails.
    val renderer = try {
        PdfRenderer(descriptor)
    } catch (exception: Exception) {
        descriptor.close()
        throw exception
    }
    // use closes the renderer even when the action throws.
    return renderer.use(action)
}
