/*
 * Decodes an update manifest from JSON and checks it before use, then answers whether it is newer
 * than an installed build, which release notes apply and where the build is fetched. Only read
 * performs the checks: any failed core field throws, while a bad history is just cleared.
 */
package org.garrero.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Unknown keys in the manifest JSON are skipped, so extra fields don't make decoding fail.
 */
private val updateJson = Json { ignoreUnknownKeys = true }

@Serializable
data class AppUpdateManifest(
    val schemaVersion: Int,
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val builtAt: String,
    val path: String,
    val sha256: String,
    val byteSize: Long,
    val changes: List<String>,
    val previousReleases: List<AppUpdateNotes> = emptyList(),
) {
    fun isNewerThan(installedCode: Long): Boolean = versionCode > installedCode

    /**
     * Current notes come first, then history, keeping entries above the installed code; with
     * version 12, history 11 and 10, and installed 10, the result is 12 then 11.
     */
    fun notesSince(installedCode: Long): List<AppUpdateNotes> = listOf(AppUpdateNotes(versionCode, changes))
        .plus(previousReleases)
        .filter { it.versionCode > installedCode }

    val downloadUrl: String
        get() = "$APK_BASE$APK_NAME?build=$versionCode"

    companion object {
        fun read(text: String): AppUpdateManifest {
            // Malformed JSON throws from decoding, and each require throws
            // IllegalArgumentException, so read returns only a manifest that passed every check.
            val release = updateJson.decodeFromString(serializer(), text)
            require(
                release.schemaVersion == 1 &&
                    release.applicationId == DEBUG_PACKAGE,
            )
            require(
                release.path == APK_NAME &&
                    Regex("""[a-f0-9]{64}""").matches(release.sha256),
            )
            require(release.versionCode in 2..2_100_000_000)
            require(release.byteSize in 1..128_000_000)
            require(release.versionName.isNotBlank() && release.versionName.length <= 64)
            require(parseIsoInstantEpochMs(release.builtAt) != null)
            require(AppUpdateNotes(release.versionCode, release.changes).hasValidChanges())
            // Entries must sit strictly below the current code and be strictly descending, newest
            // first; with current 12, history 11, 10 passes but 10, 11 does not.
            val validHistory = release.previousReleases.size <= MAX_PREVIOUS_BUILDS &&
                release.previousReleases.all { it.versionCode in 2 until release.versionCode && it.hasValidChanges() } &&
                release.previousReleases.zipWithNext().all { (newer, older) -> newer.versionCode > older.versionCode }
            // An invalid release history is dropped rather than rejecting the whole manifest.
            return if (validHistory) release else release.copy(previousReleases = emptyList())
        }
    }
}
