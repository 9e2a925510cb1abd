/*
 * Supplies the raw bytes of a programs snapshot bundled with the app.
 */
package org.garrero.app

import android.content.Context

internal class ProgramsSnapshotReader(
    private val context: Context
) {
    // Reads the programs snapshot bundled in the app assets; the manifest is not consulted.
    suspend operator fun invoke(manifest: ProgramsManifestV1): ByteArray {
        // use closes the asset stream even if reading throws.
        return context.assets.open("programs-snapshot.json").use { it.readBytes() }
    }
}
