/*
 * Holds an areas refresh control's busy flag, status and check callback.
 */
package org.garrero.app

data class AreasUpdateControls(
    val busy: Boolean,
    val status: AreasRefreshStatus,
    val onCheck: () -> Unit,
)
