/*
 * Builds FlowRow content holding a single outlined cancel button. Clicking it only forwards to
 * onCancelDownload, so the caller decides what stopping the download means.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The 48 dp minimum size keeps the touch target usable even with a short label, and cancelCd is
 * given to accessibility services as the button's description.
 */
@Composable
internal fun CancelDownloadButtonContent(
    onCancelDownload: () -> Unit,
    cancelCd: String,
): @Composable FlowRowScope.() -> Unit =
    {
        OutlinedButton(
            onClick = onCancelDownload,
            modifier =
                Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = cancelCd },
            content = { Text(stringResource(R.string.offline_map_strip_action_cancel)) },
        )
    }
