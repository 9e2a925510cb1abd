/*
 * Renders the programs part of the catalog settings screen as a composable function object.
 * Depending on the programs state it shows a loading or unavailable message, or three fact rows
 * for the verification date, the upcoming program count and the data source. When a check callback
 * is supplied, it adds a full-width check button and a status message driven by the refresh
 * status. Every value arrives through read-only constructor fields, so showing new state means
 * building a new instance.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

internal class CatalogSettingsProgramsContent(
    private val programsUiState: ProgramsUiState,
    private val integerFormat: NumberFormat,
    private val onCheckPrograms: (() -> Unit)?,
    private val checkingPrograms: Boolean,
    private val programsRefreshStatus: ProgramsRefreshStatus,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The Failed branch below reuses this local to choose its message from the same state
            // that drew the rows.
            val state = programsUiState
            when (state) {
                ProgramsUiState.Loading -> {
                    Text(
                        text = stringResource(R.string.catalog_settings_programs_loading),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                ProgramsUiState.Unavailable -> {
                    Text(
                        text = stringResource(R.string.catalog_settings_programs_unavailable),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                is ProgramsUiState.Loaded -> {
                    val meta = state.meta
                    // Keyed on verifiedAt, so the date is formatted again only when that value
                    // changes. A null result falls back to the localized unavailable text, which
                    // is resolved outside remember on every composition.
                    val verifiedText = remember(meta.verifiedAt) {
                        listingDate(meta.verifiedAt)
                    } ?: stringResource(R.string.catalog_settings_date_unavailable)
                    SettingsFactRow(
                        label = stringResource(R.string.catalog_settings_programs_verified_label),
                        value = verifiedText,
                    )
                    // The count goes through the supplied formatter, so grouping follows its
                    // locale; for example, 1234 may read as "1,234" or "1.234".
                    SettingsFactRow(
                        label = stringResource(R.string.catalog_settings_programs_count_label),
                        value = integerFormat.format(state.allUpcoming.size),
                    )
                    // Only the exact string "online" selects the feed label. Any other value,
                    // including a different case such as "Online", shows the bundled label.
                    SettingsFactRow(
                        label = stringResource(R.string.catalog_settings_programs_source_label),
                        value = stringResource(
                            if (meta.sourceLabel == PROGRAMS_SOURCE_FEED)
                                R.string.catalog_settings_programs_source_feed
                            else
                                R.string.catalog_settings_programs_source_bundled
                        ),
                    )
                }
            }

            // A null callback hides both the button and the status message. The button is disabled
            // while either the local flag or the refresh status reports a check in progress, so a
            // second tap cannot start another check.
            onCheckPrograms?.let { onCheck ->
                OutlinedButton(
                    onClick = onCheck,
                    enabled = !checkingPrograms &&
                        programsRefreshStatus != ProgramsRefreshStatus.Checking,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    Text(stringResource(R.string.catalog_settings_programs_check))
                }

                // Idle maps to null, so no message is shown. For Failed, the cached-data variant
                // is used only when a Loaded state is on screen, and the empty variant otherwise.
                val resId = when (programsRefreshStatus) {
                    ProgramsRefreshStatus.Idle -> null
                    ProgramsRefreshStatus.Checking -> R.string.catalog_settings_programs_checking
                    ProgramsRefreshStatus.Updated -> R.string.catalog_settings_programs_updated
                    ProgramsRefreshStatus.Current -> R.string.catalog_settings_programs_current
                    ProgramsRefreshStatus.Failed -> {
                        if (state is ProgramsUiState.Loaded) {
                            R.string.catalog_settings_programs_check_failed_cached
                        } else {
                            R.string.catalog_settings_programs_check_failed_empty
                        }
                    }
                }
                if (resId != null) {
                    Text(
                        text = stringResource(resId),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.semantics {
                            // A polite live region makes accessibility services announce the new
                            // status text without interrupting speech already in progress.
                            liveRegion = LiveRegionMode.Polite
                        },
                    )
                }
            }
        }
    }
}
