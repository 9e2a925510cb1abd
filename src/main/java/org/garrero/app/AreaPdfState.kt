/*
 * Immutable UI snapshot of one area PDF: its saved file, download progress and failure flags.
 */
package org.garrero.app

data class AreaPdfState(
    val saved: SavedAreaPdf? = null,
    val downloading: Boolean = false,
    val percent: Int? = null,
    val downloadFailed: Boolean = false,
    val removeFailed: Boolean = false,
)
