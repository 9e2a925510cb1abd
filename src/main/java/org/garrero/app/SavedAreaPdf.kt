/*
 * Describes a saved PDF. savedAtEpochMs defaults to the file's last-modified time.
 */
package org.garrero.app

import java.io.File

data class SavedAreaPdf(
    val file: File,
    val sourceUrl: String,
    val sizeBytes: Long,
    val savedAtEpochMs: Long = file.lastModified(),
)
