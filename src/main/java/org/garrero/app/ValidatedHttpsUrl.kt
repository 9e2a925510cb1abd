/*
 * Accepts a link only when it is an absolute https URL with a host, and gives it back unchanged.
 */
package org.garrero.app

import java.net.URI

/**
 * Null, text that does not parse as a URI, another scheme or a missing host all give null, so a
 * caller may parse the returned text with URI again without a failure.
 */
internal fun validatedHttpsUrl(url: String?): String? {
    val uri = url?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    return url.takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty() }
}
