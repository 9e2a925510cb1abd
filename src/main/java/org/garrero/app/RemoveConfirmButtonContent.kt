/*
 * Builds a remove button that never removes anything itself. Clicking only sets the shared
 * showRemoveConfirm state to true, and composables reading that state recompose to act on it. The
 * plain composable return type matches the parameter that RemoveButtonRowContent expects.
 */
package org.garrero.app

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun RemoveConfirmButtonContent(
    showRemoveConfirm: MutableState<Boolean>,
    removeCd: String,
): @Composable () -> Unit {
    return {
        // Repeated clicks do no harm, because setting the state to true again leaves its value
        // unchanged.
        TextButton(
            onClick = { showRemoveConfirm.value = true },
            modifier =
                Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = removeCd },
            content = { Text(stringResource(R.string.offline_map_strip_action_remove)) },
        )
    }
}
