/*
 * Turns an area summary into either a geo URI for directions or multi-line share text.
 */
package org.garrero.app

import java.net.URLEncoder
import java.util.Locale

internal fun buildDirectionsGeoUriString(area: AreaSummary): String? {
    val point = extractPointCoordinates(area.location) ?: return null
    // Locale.US keeps a dot as the decimal separator at six places, so 44.5 becomes 44.500000.
    val latText = String.format(Locale.US, "%.6f", point.lat)
    val lonText = String.format(Locale.US, "%.6f", point.lon)
    // URLEncoder writes spaces as '+', which are rewritten to %20 for the URI label.
    val labelText = URLEncoder.encode(area.name.trim(), "UTF-8").replace("+", "%20")
    return "geo:$latText,$lonText?q=$latText,$lonText($labelText)"
}

internal fun buildShareAreaText(area: AreaSummary): String =
    buildList {
        add(area.name.trim())
        formatCountiesDisplay(area.counties)?.let(::add)
        validatedHttpsUrl(area.source?.url)?.let(::add)
    }.joinToString("\n")
