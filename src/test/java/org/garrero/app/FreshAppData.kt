package org.garrero.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.maplibre.android.offline.OfflineManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts each test as a fresh install on a phone that is online. The databases, the saved PDFs'
 * store and MapLibre's offline regions are process-wide singletons that Robolectric keeps from one
 * test to the next: this rule closes and forgets them.
 * Robolectric's network has no validated internet, which the app reads as offline: this rule
 * validates it (a test may call [setOnline] false).
 */
class FreshAppData : ExternalResource() {
    override fun before() {
        for (type in listOf(CatalogDatabase::class.java, ProgramsDatabase::class.java, UserDataDatabase::class.java)) {
            val field = type.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? androidx.room.RoomDatabase)?.close()
            field.set(null, null)
        }
        for (type in listOf(AreaPdfStore::class.java, OfflineManager::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        setOnline(true)
    }

    fun setOnline(online: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
