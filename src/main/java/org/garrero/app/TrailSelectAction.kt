/*
 * Ties one trail to a selection callback, so invoking it selects that trail.
 */
package org.garrero.app

internal class TrailSelectAction(
    private val selectTrailFromList: (PreparedTrail) -> Unit,
    private val trail: PreparedTrail,
) : () -> Unit {
    override fun invoke() {
        selectTrailFromList(trail)
    }
}
