/*
 * Keeps the programs refresh collector running only while the activity is resumed.
 */
package org.garrero.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun MainActivity.collectProgramsWhileResumed(
    programsNowEpochMsState: MutableState<Long>,
    programsCatalogState: MutableState<StoredProgramsCatalog?>,
) {
    // Suspends until destroy; the single collector instance restarts on each resume and is
    // cancelled on pause.
    lifecycle.repeatOnLifecycle(
        state = Lifecycle.State.RESUMED,
        block = ProgramsRefreshCollector(
            programsNowEpochMsState = programsNowEpochMsState,
            programsCatalogState = programsCatalogState,
        ),
    )
}
