/*
 * Draws one lazy-list entry for the season screen. It shows a scope note, a button that opens the
 * official source link, and a failure notice driven by linkError. It also shows the last check
 * date or a bundled-data note, a button that triggers onCheckSeasons, and a status message chosen
 * from seasonStatus. linkError is shared state: it is handed to activitySeasonScreenOpenMdc with
 * each link opened, and it is read here on every composition to decide whether the failure text
 * appears.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ActivitySeasonScreenItem(
    val uriHandler: UriHandler,
    val officialUrl: String,
    val lastSeasonCheck: Long?,
    val records: List<SeasonRecord>,
    val onCheckSeasons: () -> Unit,
    val seasonCheckEnabled: Boolean,
    val seasonStatus: SeasonRefreshStatus,
    val linkError: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.season_scope_note),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The click lambda survives recomposition and is rebuilt only when uriHandler or
            // officialUrl changes. linkError is not a key, so the lambda keeps the state object it
            // first captured.
            val openOfficial = remember(uriHandler, officialUrl) {
                { activitySeasonScreenOpenMdc(uriHandler, linkError, officialUrl) }
            }
            // The minimum height keeps the button at least 48dp tall as a touch target, whatever
            // its content measures.
            OutlinedButton(
                onClick = openOfficial,
                modifier = Modifier.sizeIn(minHeight = 48.dp),
                content = openOfficialButtonContent,
            )
            // Reading linkError.value here subscribes this composition to it, so a change to true
            // brings the failure text in on the next recomposition.
            if (linkError.value) {
                Text(stringResource(R.string.season_link_failure))
            }
            // A recorded check time wins over the bundled note. For example, a null
            // lastSeasonCheck with three records shows the bundled note. A null time with no
            // records shows neither line. The time is converted by currentMissouriDate before
            // formatSeasonDate renders it.
            if (lastSeasonCheck != null) {
                Text(
                    stringResource(
                        R.string.season_last_check,
                        formatSeasonDate(currentMissouriDate(lastSeasonCheck))
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (records.isNotEmpty()) {
                Text(
                    stringResource(R.string.season_bundled),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button fills the row's width and is disabled whenever seasonCheckEnabled is
            // false, so onCheckSeasons cannot fire then.
            OutlinedButton(
                onClick = onCheckSeasons,
                modifier = Modifier.fillMaxWidth().sizeIn(minHeight = 48.dp),
                enabled = seasonCheckEnabled,
                content = checkSeasonsButtonContent,
            )

            // Idle maps to an empty string, which the check below treats as no message at all.
            // Failed picks its wording from whether any records exist: zero records gives the
            // empty-failure text, and one or more gives the plain failure text.
            val message = when (seasonStatus) {
                SeasonRefreshStatus.Idle -> ""
                SeasonRefreshStatus.Checking -> stringResource(R.string.season_checking)
                SeasonRefreshStatus.Current -> stringResource(R.string.season_current)
                SeasonRefreshStatus.Updated -> stringResource(R.string.season_updated)
                SeasonRefreshStatus.Failed -> stringResource(
                    if (records.isEmpty()) R.string.season_check_failed_empty else R.string.season_check_failed
                )
            }
            if (message.isNotEmpty()) {
                // Announced politely by accessibility services when the status changes
                Text(
                    message,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
