/*
 * Small controls that the Areas, Programs and season tabs share: the compact search field, the
 * filter chip, the labels of the activity filters, and the banner that tells where location
 * stands (finding it, denied, services off, or only approximate) with the actions that fix it.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * One-line search field; the clear button shows only with text, and the keyboard's search action
 * hides the keyboard. label is the label text itself, not a resource id.
 */
@Composable
fun CompactSearchField(
    query: String,
    clearQueryDescription: String,
    cardBorder: Color,
    searchFocusRequester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onHideKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource(R.string.area_search_label),
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.focusRequester(searchFocusRequester),
        label = { Text(label) },
        singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Filled.Clear, contentDescription = clearQueryDescription)
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onHideKeyboard() }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = cardBorder),
    )
}

/** A filter chip; contentDescription, when given, replaces what the label would say. */
@Composable
fun CatalogFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    contentDescription: String? = null,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = leadingContent,
        modifier = if (contentDescription != null) {
            Modifier.semantics { this.contentDescription = contentDescription }
        } else {
            Modifier
        },
    )
}

@Composable
fun activityFilterLabel(activity: ActivityFilter): String =
    stringResource(
        when (activity) {
            ActivityFilter.HIKING -> R.string.catalog_activity_hiking
            ActivityFilter.FISHING -> R.string.catalog_activity_fishing
            ActivityFilter.CAMPING -> R.string.catalog_activity_camping
            ActivityFilter.HUNTING -> R.string.catalog_activity_hunting
            ActivityFilter.BIRD_WATCHING -> R.string.catalog_activity_bird_watching
            ActivityFilter.BIKING -> R.string.catalog_activity_biking
            ActivityFilter.HORSEBACK_RIDING -> R.string.catalog_activity_horseback
            ActivityFilter.SHOOTING_RANGE -> R.string.catalog_activity_shooting_range
        },
    )

/**
 * Nothing shows while location is off or a precise fix is in. Finding a fix shows the pending
 * detail when given, with try again and cancel; a denial offers to ask again, or app settings once it is permanent; services
 * off offers the location settings; an approximate fix offers precise location, use without it,
 * (cancel), or dismissing the note, until dismissApproximate. Cancel goes to onUseApproximate.
 */
@Composable
fun CatalogGpsStatusBanner(
    state: ListLocationState,
    dismissApproximate: Boolean,
    onSetLocation: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestLocation: () -> Unit,
    onSwitchToPrecise: () -> Unit,
    onUseApproximate: () -> Unit,
    onDismissApproximate: () -> Unit,
    footerPendingDetail: String?,
) {
    val approximate = state is ListLocationState.Active && state.fix.isApproximateOnly && !dismissApproximate
    val helper = when (state) {
        ListLocationState.Acquiring -> footerPendingDetail ?: stringResource(R.string.catalog_gps_acquiring_helper)
        is ListLocationState.PermissionDenied -> stringResource(
            if (state.isPermanent) R.string.catalog_gps_denied_permanent_helper else R.string.catalog_gps_denied_helper,
        )
        ListLocationState.LocationServicesOff -> stringResource(R.string.catalog_gps_services_off_helper)
        is ListLocationState.Active -> if (approximate) stringResource(R.string.catalog_gps_approx_helper) else null
        ListLocationState.Off -> null
    } ?: return
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (approximate) {
                Text(stringResource(R.string.catalog_gps_approx_title), style = MaterialTheme.typography.titleSmall)
            }
            Text(
                helper,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    state is ListLocationState.PermissionDenied && state.isPermanent ->
                        TextButton(onClick = onOpenAppSettings) { Text(stringResource(R.string.area_gps_action_open_settings)) }
                    state is ListLocationState.PermissionDenied ->
                        TextButton(onClick = onRequestLocation) { Text(stringResource(R.string.area_gps_action_allow)) }
                    state == ListLocationState.LocationServicesOff ->
                        TextButton(onClick = onOpenLocationSettings) { Text(stringResource(R.string.area_gps_action_location_settings)) }
                    approximate -> {
                        TextButton(onClick = onSwitchToPrecise) { Text(stringResource(R.string.area_gps_action_use_precise)) }
                        TextButton(onClick = onUseApproximate) { Text(stringResource(R.string.catalog_gps_action_cancel)) }
                        TextButton(onClick = onDismissApproximate) { Text(stringResource(R.string.area_gps_action_dismiss)) }
                    }
                    state == ListLocationState.Acquiring -> {
                        TextButton(onClick = onSetLocation) { Text(stringResource(R.string.area_gps_action_try_again)) }
                        TextButton(onClick = onUseApproximate) { Text(stringResource(R.string.catalog_gps_action_cancel)) }
                    }
                }
            }
        }
    }
}
