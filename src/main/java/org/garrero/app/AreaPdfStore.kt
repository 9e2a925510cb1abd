/*
 * Keeps an observable map from area key to saved-PDF state and drives loading, downloading and
 * removal for each key. Each request launches on a main-thread scope, runs its file work through
 * AreaPdfFiles on the IO dispatcher, and then writes the resulting state back into the shared
 * flow. The in-progress sets and the downloading flag stop a key from running two loads at once,
 * or a download and a removal together. download and remove do nothing until load has put the key
 * into the map.
 */
package org.garrero.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

class AreaPdfStore private constructor(private val files: AreaPdfFiles) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableStates = MutableStateFlow<Map<AreaPdfKey, AreaPdfState>>(emptyMap())
    val states: StateFlow<Map<AreaPdfKey, AreaPdfState>> = mutableStates.asStateFlow()
    private val loading = mutableSetOf<AreaPdfKey>()
    private val removing = mutableSetOf<AreaPdfKey>()

    fun load(key: AreaPdfKey) {
        // Skips keys that are already loaded or still loading; add returns false for a key that is
        // already present, so a second call made before the first finishes is ignored.
        if (key in states.value || !loading.add(key)) return
        scope.launch {
            set(
                key = key,
                state = AreaPdfState(withContext(Dispatchers.IO) { readOrEmpty(key) }),
            )
            loading -= key
        }
    }

    fun download(key: AreaPdfKey, url: String) {
        val current = states.value[key] ?: return
        if (current.downloading || key in removing) return
        // Clears any earlier progress and failure flags before the downloading state is published.
        val active = current.copy(downloading = true, percent = null, downloadFailed = false, removeFailed = false)
        set(key, active)
        scope.launch {
            val completed = withContext(Dispatchers.IO) {
                try {
                    // Progress updates are copies of active, so downloading stays true until the
                    // final state replaces them.
                    AreaPdfState(
                        files.download(key, url) { progress -> set(key, active.copy(percent = progress)) },
                    )
                } catch (error: IOException) {
                    // On failure the state from before the download comes back, so downloading
                    // ends false and any previously saved file stays listed.
                    current.copy(downloadFailed = true, removeFailed = false)
                } catch (error: IllegalArgumentException) {
                    current.copy(downloadFailed = true, removeFailed = false)
                } catch (error: SecurityException) {
                    current.copy(downloadFailed = true, removeFailed = false)
                }
            }
            set(key, completed)
        }
    }

    fun remove(key: AreaPdfKey) {
        val current = states.value[key] ?: return
        // A key that is downloading cannot be removed, and a second removal request for the same
        // key is ignored while the first runs.
        if (current.downloading || !removing.add(key)) return
        scope.launch {
            val completed = withContext(Dispatchers.IO) {
                try {
                    files.remove(key)
                    // A default state means no PDF is saved for this key.
                    AreaPdfState()
                } catch (error: IOException) {
                    current.copy(removeFailed = true)
                }
            }
            set(key, completed)
            removing -= key
        }
    }

    private fun readOrEmpty(key: AreaPdfKey): SavedAreaPdf? =
        try {
            files.read(key)
        } catch (error: IOException) {
            // A read error is treated the same as having no saved PDF.
            null
        }

    /**
     * update retries its merge if another write lands first, so progress updates from the IO
     * thread and final states cannot overwrite each other's keys.
     */
    private fun set(key: AreaPdfKey, state: AreaPdfState) =
        mutableStates.update { it + (key to state) }

    companion object {
        private var instance: AreaPdfStore? = null

        /**
         * Synchronized so that only the first call builds the shared store; later calls return it
         * whatever context they pass. Redirects are not followed, and each request is capped at
         * 120 seconds overall.
         */
        @Synchronized
        fun get(context: Context): AreaPdfStore =
            instance ?: AreaPdfStore(
                AreaPdfFiles(
                    File(context.applicationContext.filesDir, "official-area-pdfs"),
                    OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .callTimeout(120, TimeUnit.SECONDS)
                        .build(),
                ),
            ).also { instance = it }
    }
}
