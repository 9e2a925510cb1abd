/*
 * Adapts a plain composable, such as the result of RemoveConfirmButtonContent, into FlowRow
 * content by invoking it inside the row scope.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RemoveButtonRowContent(removeButton: @Composable () -> Unit): @Composable FlowRowScope.() -> Unit =
    { removeButton() }
