/*
 * Scrolls the list for the chosen destination back to its first item with animation; each
 * destination keeps its own list state.
 */
package org.garrero.app

import androidx.compose.foundation.lazy.LazyListState

internal class DestinationScroller(
    private val next: AppDestination,
    private val listState: LazyListState,
    private val programsListState: LazyListState
) {
    suspend operator fun invoke() {
        // Any destination other than AREAS or PROGRAMS leaves both lists where they are.
        if (next == AppDestination.AREAS) {
            listState.animateScrollToItem(0)
        } else if (next == AppDestination.PROGRAMS) {
            programsListState.animateScrollToItem(0)
        }
    }
}
