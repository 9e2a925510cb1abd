/*
 * Renders the action buttons of one program card inside a flow row: an optional more-info button
 * and an optional register button, each emitted only when its URL is non-null. Every button's
 * click goes through programCardOpenExternalUrl with the same launcher, context and launchFailed
 * state, so both buttons share one failure flag. The register button's style and label depend on
 * the program's registration availability. All buttons carry a 48dp minimum size and a content
 * description built from the program title.
 */
package org.garrero.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Holds the card's URLs, program and callbacks so that invoke can be called like a composable
 * function from within a FlowRow's content.
 */
internal class ProgramCardFlowRowContent(
    private val moreInfoUrl: String?,
    private val program: ProgramListItem,
    private val onLaunchExternalUrl: (Uri) -> Boolean,
    private val context: Context,
    private val launchFailed: MutableState<Boolean>,
    private val registerUrl: String?
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
                            // When moreInfoUrl is null nothing is emitted for this action;
                            // otherwise the non-null string is passed on as rawUrl.
                            moreInfoUrl?.let { moreInfo ->
                                val moreInfoCd = stringResource(R.string.program_action_more_info_cd, program.title)
                                // The 48dp minimum width and height keep the touch target at least
                                // that large even when the auto-sized label is short.
                                OutlinedButton(
                                    onClick = {
                                        programCardOpenExternalUrl(
                                            launchUrl = onLaunchExternalUrl,
                                            context = context,
                                            launchFailed = launchFailed,
                                            rawUrl = moreInfo
                                        )
                                    },
                                    modifier = Modifier
                                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                        .semantics { contentDescription = moreInfoCd }
                                ) {
                                    AutoSizeText(stringResource(R.string.program_action_more_info))
                                }
                            }
                            // Independent of moreInfoUrl, so a card shows zero, one or two buttons
                            // depending on which URLs are present.
                            registerUrl?.let { regUrl ->
                                val registerCd =
                                    stringResource(R.string.program_action_register_cd, program.title)
                                // Full or closed programs get an outlined button instead of the primary one.
                                if (
                                    program.registrationAvailability == "full" ||
                                    program.registrationAvailability == "closed"
                                ) {
                                    // The comparison is exact and case-sensitive, so a value such
                                    // as "Full" falls through to the primary button; both branches
                                    // open the same regUrl and share the same description.
                                    OutlinedButton(
                                        onClick = {
                                            programCardOpenExternalUrl(
                                                launchUrl = onLaunchExternalUrl,
                                                context = context,
                                                launchFailed = launchFailed,
                                                rawUrl = regUrl
                                            )
                                        },
                                        modifier = Modifier
                                            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                            .semantics { contentDescription = registerCd }
                                    ) {
                                        // One waitlist label serves both the full and the closed
                                        // case.
                                        AutoSizeText(
                                            text = stringResource(R.string.program_action_register_waitlist)
                                        )
                                    }
                                } else {
                                    // Any availability other than exactly "full" or "closed" gets
                                    // the filled primary button with the plain register label.
                                    Button(
                                        onClick = {
                                            programCardOpenExternalUrl(
                                                launchUrl = onLaunchExternalUrl,
                                                context = context,
                                                launchFailed = launchFailed,
                                                rawUrl = regUrl
                                            )
                                        },
                                        modifier = Modifier
                                            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                            .semantics { contentDescription = registerCd }
                                    ) {
                                        AutoSizeText(text = stringResource(R.string.program_action_register))
                                    }
                                }
                            }
    }

}

/**
 * Opens an https link through the card's launcher, which decides success; a link that is not https
 * does nothing, and a failed launch sets the card's shared failure flag (a later success clears
 * it).
 */
internal fun programCardOpenExternalUrl(
    launchUrl: (Uri) -> Boolean,
    @Suppress("UNUSED_PARAMETER") context: Context,
    launchFailed: MutableState<Boolean>,
    rawUrl: String,
) {
    val uri = asHttpsUri(rawUrl) ?: return
    launchFailed.value = !launchUrl(uri)
}

/** One line of text that steps its font down until it fits the button's width. */
@Composable
internal fun AutoSizeText(text: String) {
    var scale by remember(text) { mutableFloatStateOf(1f) }
    val style = LocalTextStyle.current
    Text(
        text = text,
        maxLines = 1,
        softWrap = false,
        style = style.copy(fontSize = style.fontSize * scale),
        onTextLayout = { layout -> if (layout.hasVisualOverflow && scale > 0.6f) scale -= 0.1f },
    )
}
