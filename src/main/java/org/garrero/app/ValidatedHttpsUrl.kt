/*
 * Checks a link before the app stores, shows or opens it: only an absolute https URL with a host
 * and no user info passes.
 */
package org.garrero.app

import android.net.Uri
import java.net.URI
import java.util.Locale

/**
 * Returns the input unchanged when it passes, otherwise null; null, blank or unparseable input
 * (for example a URL with spaces) gives null.
 */
internal fun validatedHttpsUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    return url.takeIf {
        uri.scheme?.lowercase(Locale.US) == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null
    }
}

/** The link as a Uri to open, when it passes validatedHttpsUrl; otherwise null. */
internal fun asHttpsUri(url: String?): Uri? = validatedHttpsUrl(url)?.let(Uri::parse)
