/*
 * Supplies two Compose-remembered platform services: an offline map controller and a live online
 * flag. The controller is built once per application context, and if setup throws, a no-op
 * controller is returned instead. The online flag starts from isNetworkOnline. A default-network
 * callback registered in a DisposableEffect then updates a mutable state on the main thread, which
 * triggers recomposition. The callback is unregistered when the effect is disposed, and a non-null
 * override skips all of this. isNetworkOnline reports whether the device has a validated internet
 * connection.
 */
package org.garrero.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberOfflineMapController(): OfflineMapController {
    val context = LocalContext.current
    return remember(context.applicationContext) {
        runCatching {
            configureMapLibreHttpClientOnce()
            MapLibreOfflineMapController(context.applicationContext)
        }.getOrElse { NoOpOfflineMapController }
    }
}

@Composable
internal fun rememberIsNetworkOnline(override: Boolean? = null): Boolean {
    if (override != null) return override
    val context = LocalContext.current
    val isOnline = remember(context) { mutableStateOf(isNetworkOnline(context)) }
    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@DisposableEffect onDispose { }
        val mainHandler = Handler(Looper.getMainLooper())
        // Re-reads connectivity when the effect starts, since the remembered value may be stale by
        // then.
        isOnline.value = isNetworkOnline(context)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread, so every state write is posted to
                // the main looper.
                mainHandler.post { isOnline.value = true }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                // A network with INTERNET but not yet VALIDATED reports offline.
                val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                mainHandler.post { isOnline.value = validated }
            }

            override fun onLost(network: Network) {
                mainHandler.post {
                    // A lost network keeps the flag true only if a different network is now active
                    // and isNetworkOnline confirms it.
                    val currentActive = cm.activeNetwork
                    isOnline.value = currentActive != null &&
                        currentActive != network &&
                        isNetworkOnline(context)
                }
            }

            override fun onUnavailable() {
                mainHandler.post { isOnline.value = false }
            }
        }
        // If registration throws, the flag stays at its initial reading and disposal skips
        // unregistering.
        val registered = runCatching { cm.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose {
            if (registered) {
                runCatching { cm.unregisterNetworkCallback(callback) }
            }
        }
    }
    return isOnline.value
}

/**
 * Returns false if the service, the active network or its capabilities are unavailable, so a
 * missing piece counts as offline.
 */
fun isNetworkOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    // INTERNET alone only means the network claims internet access. VALIDATED also requires the
    // system to have confirmed that it can actually reach the internet.
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
