/*
 * Holds offline download limits and installs one shared OkHttp client into MapLibre. Its
 * dispatcher caps total and per-host requests at four, and an interceptor adds the app's
 * User-Agent header to every request.
 */
package org.garrero.app

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import org.maplibre.android.module.http.HttpRequestUtil

/**
 * 52428800 bytes is 50 × 1024 × 1024, that is 50 MiB.
 */
const val OPEN_FREE_MAP_MAX_BYTES = 52428800L
const val OPEN_FREE_MAP_MAX_PARALLEL_REQUESTS = 4
const val OPEN_FREE_MAP_MAX_TILES = 3000
const val OPEN_FREE_MAP_SAFE_TILE_TARGET = 2500
const val OPEN_FREE_MAP_USER_AGENT = "MissourRIPOutdoors/1.0 (Android; MapLibre OfflineManager)"

private val mapLibreHttpConfigured = AtomicBoolean(false)

fun configureMapLibreHttpClientOnce() {
    // compareAndSet lets only the first caller, even across threads, build and install the client,
    // so later calls return at once.
    if (!mapLibreHttpConfigured.compareAndSet(false, true)) return
    val dispatcher = Dispatcher().apply {
        maxRequests = OPEN_FREE_MAP_MAX_PARALLEL_REQUESTS
        maxRequestsPerHost = OPEN_FREE_MAP_MAX_PARALLEL_REQUESTS
    }
    val client = OkHttpClient.Builder()
        .dispatcher(dispatcher)
        // Every MapLibre tile request carries the app's User-Agent
        .addInterceptor { chain ->
            val request = chain.request()
                .newBuilder()
                .header("User-Agent", OPEN_FREE_MAP_USER_AGENT)
                .build()
            chain.proceed(request)
        }
        .build()
    HttpRequestUtil.setOkHttpClient(client)
}
