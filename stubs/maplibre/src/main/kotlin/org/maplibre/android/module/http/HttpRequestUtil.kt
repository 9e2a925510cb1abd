/*
 * Stands in for MapLibre's android-sdk class HttpRequestUtil (a plain stand-in so the app's code
 * runs on the JVM; no rendering): it keeps the OkHttp client the app installs. The stand-in fetches
 * nothing with it.
 */
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    @Volatile
    var okHttpClient: OkHttpClient? = null
        private set

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) {
        okHttpClient = client
    }
}
