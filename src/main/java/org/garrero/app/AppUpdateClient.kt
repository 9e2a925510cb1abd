/*
 * Fetches the Android update manifest through the injectable fetch function, passing 16384 with
 * the URL, and decodes the bytes as UTF-8.
 */
package org.garrero.app

import java.net.URL

class AppUpdateClient(
    private val fetch: (URL, Int) -> ByteArray = ::readPublicFeedBytes,
) {
    fun manifest(): String {
        val bytes = fetch(URL("${APK_BASE}manifest.json"), MAX_MANIFEST_BYTES)
        return bytes.toString(Charsets.UTF_8)
    }
}
