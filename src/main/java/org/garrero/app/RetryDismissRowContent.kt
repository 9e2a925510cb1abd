/*
 * Builds FlowRow content for an error state: an outlined retry button followed by a text-style
 * dismiss button. Retry reuses onDownload instead of a separate callback, so retrying starts the
 * same download action again, and dismiss only calls onClearError. Inside a FlowRow, the dismiss
 * button wraps below retry when the width runs out.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Each button gets a 48 dp minimum size and its own description string, so screen readers can tell
 * the two apart even though the visible labels are short.
 */
@Composable
internal fun RetryDismissRowContent(
    onDownload: () -> Unit,
    tryAgainCd: String,
    onClearError: () -> Unit,
    dismissErrorCd: String,
): @Composable FlowRowScope.() -> Unit =
    {
        OutlinedButton(
            onClick = onDownload,
            modifier =
                Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = tryAgainCd },
            content = { Text(stringResource(R.string.offline_map_strip_action_try_again)) },
        )
        TextButton(
            onClick = onClearError,
            modifier =
                Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = dismissErrorCd },
            content = { Text(stringResource(R.string.offline_map_dismiss_error)) },
        )
    }
