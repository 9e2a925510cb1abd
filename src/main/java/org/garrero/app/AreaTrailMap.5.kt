/*
 * Draws the map's my-location button, deriving its colors, border, icon and spoken label from the
 * current GpsUiState. Active and Acquiring share a highlighted look, while the other states use
 * the theme surface and the caller's borderColor. Taps go straight to onClick, so the caller
 * decides what each state does.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun MyLocationButton(
    gpsState: GpsUiState,
    isDarkTheme: Boolean,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both states get the highlighted styling, so the button looks the same while waiting for a
    // fix as once it has one; only the content and the enabled flag differ.
    val isGpsActiveOrAcquiring =
        gpsState is GpsUiState.Active || gpsState is GpsUiState.Acquiring
    val gpsBlue = if (isDarkTheme) Color(0xFF58B8FF) else Color(0xFF0B57A4)
    val containerColor = if (isGpsActiveOrAcquiring) {
        // Both branches use alpha 0.96, so the map shows faintly through the container in every
        // state.
        Color(if (isDarkTheme) 0xFF192E3B else 0xFFEDF5FC).copy(alpha = 0.96f)
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
    }
    val containerBorderColor = if (isGpsActiveOrAcquiring) {
        gpsBlue
    } else {
        borderColor
    }
    // The border widens from 1 dp to 1.5 dp only together with the gpsBlue border color.
    val containerBorderWidth = if (isGpsActiveOrAcquiring) {
        1.5.dp
    } else {
        1.dp
    }
    // Because this when is used as a value, it must cover every GpsUiState, so a new state will
    // not compile until it has a label here.
    val label = when (gpsState) {
        GpsUiState.Off -> stringResource(R.string.area_gps_button_off)
        is GpsUiState.Acquiring -> stringResource(R.string.area_gps_button_acquiring)
        is GpsUiState.Active -> stringResource(R.string.area_gps_button_active)
        is GpsUiState.PermissionDenied,
        GpsUiState.LocationServicesOff,
            -> stringResource(R.string.area_gps_button_unavailable)
    }
    // The button is not clickable while a location fix is being acquired.
    val enabled = gpsState !is GpsUiState.Acquiring
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics {
                // The state label becomes the accessibility description, so screen readers
                // announce the GPS state rather than the icon.
                contentDescription = label
                role = Role.Button
            },
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        border = BorderStroke(containerBorderWidth, containerBorderColor),
        shadowElevation = mapFloatingShadowElevation(isDarkTheme),
    ) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // During Acquiring, a 20 dp spinner takes the icon's place; both unavailable states
            // show a slashed crosshair in onSurfaceVariant.
            when (gpsState) {
                is GpsUiState.Acquiring -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.2.dp,
                    color = gpsBlue,
                )
                is GpsUiState.Active -> CrosshairIcon(gpsBlue, filledCenter = true, slashed = false)
                is GpsUiState.PermissionDenied,
                GpsUiState.LocationServicesOff,
                    -> CrosshairIcon(
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    filledCenter = false,
                    slashed = true,
                )
                // Off differs from Active only by the unfilled center and the onSurface color.
                GpsUiState.Off -> CrosshairIcon(
                    MaterialTheme.colorScheme.onSurface,
                    filledCenter = false,
                    slashed = false,
                )
            }
        }
    }
}
