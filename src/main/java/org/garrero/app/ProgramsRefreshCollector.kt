/*
 * The block run while the activity is resumed: it keeps the programs clock current, so programs
 * drop out of the active lists as they end.
 */
package org.garrero.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ProgramsRefreshCollector(
    private val programsNowEpochMsState: MutableState<Long>,
    private val programsCatalogState: MutableState<StoredProgramsCatalog?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs until the pause cancels it: the clock is set to now, then sleeps until the next
        // start or end of a stored program, at most a minute.
        while (true) {
            val nowEpochMs = System.currentTimeMillis()
            programsNowEpochMsState.value = nowEpochMs
            delay(nextProgramsClockDelayMs(programsCatalogState.value?.items.orEmpty(), nowEpochMs))
        }
    }
}
