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
        val bytes = fetch(URL("https://updates.example/applications/mooutdoors/android/manifest.json"), 16384)
        return bytes.toString(Charsets.UTF_8)
    }
}
