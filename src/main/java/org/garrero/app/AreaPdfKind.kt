/*
 * PDF kinds an area offers, each tied to a label string resource.
 */
package org.garrero.app

enum class AreaPdfKind(val label: Int) {
    Brochure(R.string.area_pdf_brochure),
    Map(R.string.area_pdf_map),
}
