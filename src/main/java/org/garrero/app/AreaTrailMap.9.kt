/*
 * Draws an outdoor area and its trails on a MapLibre style and keeps a GPS marker on that map
 * current. installAreaLayers runs once per style: it adds GeoJSON sources for the boundary, the
 * area location point, the trails and the user's position, then stacks the layers that draw them.
 * It ends by calling updateUserLocationLayers, which can be called again on its own to refresh the
 * user sources and restyle their layers as the fix, the heading or the palette changes.
 * frameBounds moves the camera onto a bounding box.
 */
package org.garrero.app

import android.graphics.Color
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import kotlin.math.abs

/**
 * Must run on a style that does not yet hold these source or layer ids. Layers are drawn in the
 * order they are added, so the boundary ends up lowest, the trails sit above it, and the user
 * marker is on top.
 */
private fun installAreaLayers(
    style: Style,
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
    gpsState: GpsUiState,
    headingDegrees: Float?,
    headingConeLengthMeters: Double,
    useDarkCanvasPalette: Boolean,
) {
    // Each colour is chosen once from the palette flag. The selected trail core keeps one colour
    // in both palettes.
    val boundaryFillHex = if (useDarkCanvasPalette) "#ADE0C4" else "#235343"
    val boundaryStrokeHex = if (useDarkCanvasPalette) "#8CC7A7" else "#1E4D3E"
    val locationFillHex = if (useDarkCanvasPalette) "#14231B" else "#FFFFFF"
    val locationStrokeHex = if (useDarkCanvasPalette) "#ADE0C4" else "#235343"
    val unselectedTrailCoreHex = if (useDarkCanvasPalette) "#D99B66" else "#8C4A1C"
    val unselectedTrailCasingHex = if (useDarkCanvasPalette) "#14231B" else "#FFFFFF"
    val selectedTrailCoreHex = "#FFCA3A"
    val selectedTrailCasingHex = if (useDarkCanvasPalette) "#111C16" else "#162C23"

    style.addSource(GeoJsonSource("mo-area-boundary", buildBoundaryFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource("mo-area-boundary-outline", buildBoundaryOutlineFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource("mo-area-location", buildLocationFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource("mo-area-trails", buildTrailsFeatureCollectionJson(trails, selectedTrailId)))
    // Only an Active GPS state carries a fix. Every other state passes null to the builders.
    val initialFix = (gpsState as? GpsUiState.Active)?.fix
    style.addSource(GeoJsonSource("mo-user-accuracy", buildAccuracyCircleFeatureCollectionJson(initialFix)))
    style.addSource(
        GeoJsonSource(
            "mo-user-heading",
            buildHeadingConeFeatureCollectionJson(initialFix, headingDegrees, headingConeLengthMeters),
        ),
    )
    style.addSource(GeoJsonSource("mo-user-location", buildUserPointFeatureCollectionJson(initialFix)))

    style.addLayer(
        FillLayer("mo-boundary-fill", "mo-area-boundary").withProperties(
            PropertyFactory.fillColor(Color.parseColor(boundaryFillHex)),
            PropertyFactory.fillOpacity(0.12f),
        ),
    )
    style.addLayer(
        LineLayer("mo-boundary-line", "mo-area-boundary-outline").withProperties(
            PropertyFactory.lineColor(Color.parseColor(boundaryStrokeHex)),
            PropertyFactory.lineWidth(1.5f),
            PropertyFactory.lineOpacity(0.65f),
        ),
    )
    style.addLayer(
        CircleLayer("mo-location-dot", "mo-area-location").withProperties(
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleColor(Color.parseColor(locationFillHex)),
            PropertyFactory.circleStrokeWidth(2f),
            PropertyFactory.circleStrokeColor(Color.parseColor(locationStrokeHex)),
        ),
    )

    // When any trail is selected, the other trails are dimmed to 0.45 so the selection stands out.
    // With no selection they stay fully opaque.
    val unselectedTrailOpacity = if (selectedTrailId != null) 0.45f else 1.0f
    // The filters read each trail feature's "selected" property. Using neq true also puts features
    // whose value is false or absent into the unselected pair, so every trail is drawn exactly
    // once.
    style.addLayer(
        LineLayer("mo-trails-unselected-casing", "mo-area-trails").withFilter(
            Expression.neq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(unselectedTrailCasingHex)),
            PropertyFactory.lineWidth(5.5f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
            PropertyFactory.lineOpacity(unselectedTrailOpacity),
        ),
    )
    style.addLayer(
        LineLayer("mo-trails-unselected-core", "mo-area-trails").withFilter(
            Expression.neq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(unselectedTrailCoreHex)),
            PropertyFactory.lineWidth(3.0f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
            PropertyFactory.lineOpacity(unselectedTrailOpacity),
        ),
    )
    // Each trail is drawn as a wide casing with a narrower core on top, which leaves an outline on
    // each side. For the selected trail, 9 wide minus 4.5 core leaves 2.25 on each side. The
    // selected pair is added after the unselected pair, so it draws over them where trails
    // overlap.
    style.addLayer(
        LineLayer("mo-trails-selected-casing", "mo-area-trails").withFilter(
            Expression.eq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(selectedTrailCasingHex)),
            PropertyFactory.lineWidth(9f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
        ),
    )
    style.addLayer(
        LineLayer("mo-trails-selected-core", "mo-area-trails").withFilter(
            Expression.eq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(selectedTrailCoreHex)),
            PropertyFactory.lineWidth(4.5f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
        ),
    )

    // User-location layers are styled afterwards by updateUserLocationLayers.
    style.addLayer(FillLayer("mo-user-accuracy-fill", "mo-user-accuracy"))
    // Source ids are shared: the accuracy fill and its outline both read mo-user-accuracy, and the
    // heading fill and its outline both read mo-user-heading.
    style.addLayer(LineLayer("mo-user-accuracy-line", "mo-user-accuracy"))
    style.addLayer(FillLayer("mo-user-heading-fill", "mo-user-heading"))
    style.addLayer(LineLayer("mo-user-heading-line", "mo-user-heading"))
    style.addLayer(CircleLayer("mo-user-dot", "mo-user-location"))

    // The user sources get the same data again here. That keeps the first render and every later
    // refresh on one styling path.
    updateUserLocationLayers(
        style = style,
        gpsState = gpsState,
        headingDegrees = headingDegrees,
        headingConeLengthMeters = headingConeLengthMeters,
        useDarkCanvasPalette = useDarkCanvasPalette,
    )
}

/**
 * Every lookup uses a safe call, so on a style where installAreaLayers has not run, this returns
 * without any effect and without an error.
 */
private fun updateUserLocationLayers(
    style: Style,
    gpsState: GpsUiState,
    headingDegrees: Float?,
    headingConeLengthMeters: Double,
    useDarkCanvasPalette: Boolean,
) {
    val fix = (gpsState as? GpsUiState.Active)?.fix
    style.getSourceAs<GeoJsonSource>("mo-user-accuracy")?.setGeoJson(buildAccuracyCircleFeatureCollectionJson(fix))
    style.getSourceAs<GeoJsonSource>("mo-user-heading")?.setGeoJson(
        buildHeadingConeFeatureCollectionJson(fix, headingDegrees, headingConeLengthMeters),
    )
    style.getSourceAs<GeoJsonSource>("mo-user-location")?.setGeoJson(buildUserPointFeatureCollectionJson(fix))

    // The approximate and weak-signal flags are false unless the state is Active, so inactive
    // states get the normal styling.
    val active = gpsState as? GpsUiState.Active
    val isApproximate = fix?.isApproximateOnly == true
    val isWeakSignal = active?.isWeakSignal == true

    val haloFillHex = if (useDarkCanvasPalette) "#58B8FF" else "#1565C0"
    val haloFillOpacity = if (useDarkCanvasPalette) {
        // A weak or approximate fix thickens the halo outline and raises its opacity. For example,
        // on the light palette the stroke goes from width 1.5 at 0.50 opacity to width 2 at 0.65.
        if (isWeakSignal || isApproximate) 0.18f else 0.20f
    } else {
        if (isWeakSignal || isApproximate) 0.14f else 0.15f
    }
    val haloStrokeHex = if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
    val haloStrokeWidth = if (isWeakSignal || isApproximate) 2f else 1.5f
    val haloStrokeOpacity = if (useDarkCanvasPalette) {
        if (isWeakSignal || isApproximate) 0.75f else 0.60f
    } else {
        if (isWeakSignal || isApproximate) 0.65f else 0.50f
    }

    val coneFillHex = if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
    val coneFillOpacity = if (useDarkCanvasPalette) 0.30f else 0.28f
    val coneStrokeHex = if (useDarkCanvasPalette) "#8AD0FF" else "#0B57A4"
    val coneStrokeOpacity = if (useDarkCanvasPalette) 0.65f else 0.55f

    // An approximate-only fix fades the dot and gives it a stroke in the palette's own colour
    // instead of white. On the dark palette the dot opacity drops from 1.0 to 0.25. Weak signal
    // alone does not change the dot.
    val dotFillHex = when {
        isApproximate -> if (useDarkCanvasPalette) "#58B8FF" else "#1565C0"
        useDarkCanvasPalette -> "#58B8FF"
        else -> "#0B57A4"
    }
    val dotOpacity = when {
        isApproximate -> if (useDarkCanvasPalette) 0.25f else 0.28f
        else -> 1.0f
    }
    val dotStrokeHex = when {
        isApproximate -> if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
        else -> "#FFFFFF"
    }

    style.getLayerAs<FillLayer>("mo-user-accuracy-fill")?.setProperties(
        PropertyFactory.fillColor(Color.parseColor(haloFillHex)),
        PropertyFactory.fillOpacity(haloFillOpacity),
    )
    style.getLayerAs<LineLayer>("mo-user-accuracy-line")?.setProperties(
        PropertyFactory.lineColor(Color.parseColor(haloStrokeHex)),
        PropertyFactory.lineWidth(haloStrokeWidth),
        PropertyFactory.lineOpacity(haloStrokeOpacity),
    )
    style.getLayerAs<FillLayer>("mo-user-heading-fill")?.setProperties(
        PropertyFactory.fillColor(Color.parseColor(coneFillHex)),
        PropertyFactory.fillOpacity(coneFillOpacity),
    )
    style.getLayerAs<LineLayer>("mo-user-heading-line")?.setProperties(
        PropertyFactory.lineColor(Color.parseColor(coneStrokeHex)),
        PropertyFactory.lineWidth(1.5f),
        PropertyFactory.lineOpacity(coneStrokeOpacity),
        PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
        PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
    )
    // The dot's size and stroke width stay the same in every state. Only its colours and opacity
    // change.
    style.getLayerAs<CircleLayer>("mo-user-dot")?.setProperties(
        PropertyFactory.circleRadius(7f),
        PropertyFactory.circleColor(Color.parseColor(dotFillHex)),
        PropertyFactory.circleOpacity(dotOpacity),
        PropertyFactory.circleStrokeWidth(2.5f),
        PropertyFactory.circleStrokeColor(Color.parseColor(dotStrokeHex)),
        PropertyFactory.circleStrokeOpacity(1f),
    )
}

/**
 * Any padding goes only to the bounds fit. The single-point case ignores it.
 */
fun frameBounds(
    map: MapLibreMap,
    bounds: GeoBounds,
    paddingPx: Int,
    animate: Boolean,
) {
    // abs keeps the spans positive even when the min and max values are swapped. For example,
    // minLat 38.000004 and maxLat 38.0 give a span of 0.000004, which is below 1e-5, so if the
    // longitude span is also under 1e-5 the camera centers there at zoom 14.
    val latSpan = abs(bounds.maxLat - bounds.minLat)
    val lonSpan = abs(bounds.maxLon - bounds.minLon)
    // Degenerate bounds cannot be fitted, so center on them at a fixed zoom instead.
    val update =
        if (bounds.isSinglePoint || (latSpan < 1e-5 && lonSpan < 1e-5)) {
            val center = LatLng(
                (bounds.minLat + bounds.maxLat) / 2.0,
                (bounds.minLon + bounds.maxLon) / 2.0,
            )
            CameraUpdateFactory.newLatLngZoom(center, 14.0)
        } else {
            // The box spans the two opposite corners of the bounds.
            val latLngBounds = LatLngBounds.Builder()
                .include(LatLng(bounds.minLat, bounds.minLon))
                .include(LatLng(bounds.maxLat, bounds.maxLon))
                .build()
            CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingPx)
        }
    // Animated moves take 400 ms. Otherwise the camera jumps straight to the target.
    if (animate) {
        map.animateCamera(update, 400)
    } else {
        map.moveCamera(update)
    }
}
