/*
 * Stands in for MapLibre's android-sdk class MapView (a plain stand-in so the app's code runs on
 * the JVM; no rendering): a plain view that draws a light green fill with a darker rectangle.
 * getMapAsync hands over its one MapLibreMap on the main thread; the lifecycle calls do nothing
 * but onDestroy, which drops callbacks still queued. A tap becomes a map click and a drag pans the
 * camera as a gesture, so the app's listeners can be reached.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class MapView @JvmOverloads constructor(
    context: Context,
    options: MapLibreMapOptions? = null,
) : View(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val fillPaint = Paint().apply { color = 0xFFDCEFD8.toInt() }
    private val shapePaint = Paint().apply { color = 0xFF5E8F68.toInt() }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downPoint: PointF? = null
    private var lastPoint: PointF? = null
    private var isPanning = false

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit

    fun onStart() = Unit

    fun onResume() = Unit

    fun onPause() = Unit

    fun onStop() = Unit

    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        map.onDestroy()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        handler.post { callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners += listener
    }

    fun removeOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners -= listener
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        canvas.drawRect(width * 0.25f, height * 0.3f, width * 0.75f, height * 0.7f, shapePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = PointF(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPoint = point
                lastPoint = point
                isPanning = false
            }
            MotionEvent.ACTION_MOVE -> {
                val down = downPoint ?: return true
                val last = lastPoint ?: down
                if (!isPanning && hypot(point.x - down.x, point.y - down.y) > touchSlop) {
                    isPanning = true
                    map.onGestureStarted()
                }
                if (isPanning) map.panBy(point.x - last.x, point.y - last.y)
                lastPoint = point
            }
            MotionEvent.ACTION_UP -> {
                if (isPanning) map.onGestureEnded() else if (downPoint != null) map.onTap(point)
                downPoint = null
            }
            MotionEvent.ACTION_CANCEL -> {
                if (isPanning) map.onGestureEnded()
                downPoint = null
            }
        }
        return true
    }
}
