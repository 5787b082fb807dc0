/*
 * Wraps the map fragment's view in a touch-intercepting frame so that pinch and double-tap zoom
 * are handled here rather than by the map's own gestures. When the map is ready, the caller's
 * callback runs first; then the map is stored, styled from a raw resource, and the scale and
 * gesture detectors are created. Until then both detectors are null and touches pass straight to
 * the map. On every event the frame updates a pointer count: with two or more fingers down it
 * turns all map gestures off and feeds events to the scale detector, which turns span changes into
 * throttled zoomBy animations. Once every finger lifts, gestures are switched back on after 50 ms.
 */
package com.selmevik.component.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elluminatiinc.eservices.provider.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MapStyleOptions
import kotlin.math.log

class CustomMapFragment : SupportMapFragment() {

    private lateinit var touchLayout: TouchInterceptLayout
    private var mapView: View? = null
    private var googleMap: GoogleMap? = null
    /**
     * Number of fingers currently down; it is set to 1 on the first down and reset to 0 on the
     * last up, so a missed event cannot drift it for long.
     */
    private var pointerCount = 0
    /**
     * Runs the delayed re-enable of map gestures; disableMapGestures clears it so a pending
     * re-enable cannot fire in the middle of a new pinch.
     */
    private val handler = Handler()

    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * -1 means the current pinch has no reference span yet, so the next onScale only records one.
     */
    private var lastSpan = -1f
    /**
     * Event time of the last zoom step, in the detector's millisecond clock, used to throttle
     * steps.
     */
    private var lastZoomTime = 0L

    override fun getMapAsync(callback: OnMapReadyCallback) {
        super.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // The caller's callback runs before the map is stored here, so googleMap is still
                // null for anything this class does during that call.
                callback.onMapReady(map)
                this@CustomMapFragment.googleMap = map
                googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))

                // The detector is created only once the map is ready, so pinches made earlier go
                // to the map unchanged.
                scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        lastSpan = -1f
                        return true
                    }

                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        if (lastSpan < 0) {
                            lastSpan = detector.getCurrentSpan()
                        } else {
                            // Animate the camera at most once every 50 ms
                            if (detector.eventTime - lastZoomTime >= 50) {
                                lastZoomTime = detector.eventTime
                                map.animateCamera(CameraUpdateFactory.zoomBy(logZoomRatio(detector.getCurrentSpan(), lastSpan)), 50, null)
                                // lastSpan advances only when a step is taken, so span changes
                                // skipped by the throttle add up into the next step.
                                lastSpan = detector.getCurrentSpan()
                            }
                        }
                        // The zoom step is computed from lastSpan and the current span, not from
                        // the detector's own scale factor, so this return value does not change
                        // the step size.
                        return false
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {
                        lastSpan = -1f
                    }
                })

                gestureDetector = GestureDetector(context, DoubleTapListener())
            }
        })
    }

    /**
     * On a double tap, turns off the map's gestures so the map does not also react to the tap,
     * then zooms in by one level over 400 ms; gestures come back when all fingers lift.
     */
    private inner class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(event: MotionEvent): Boolean {
            disableMapGestures()
            googleMap?.animateCamera(CameraUpdateFactory.zoomIn(), 400, null)

            return true
        }
    }

    /** Converts the ratio of two pinch spans into a zoom level change. */
    private fun logZoomRatio(span: Float, previousSpan: Float): Float {
        // The span ratio is turned into a zoom delta with log base 1.55: for example, 200 to 310
        // px gives a ratio of 1.55 and zooms in by 1 level, an equal span gives 0, and halving the
        // span gives about -1.58.
        return log((span / previousSpan).toDouble(), 1.55).toFloat()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The map view is wrapped so that every touch reaches
        // TouchInterceptLayout.dispatchTouchEvent before the map sees it.
        mapView = super.onCreateView(inflater, container, savedInstanceState)

        touchLayout = TouchInterceptLayout(context)
        touchLayout.addView(mapView)

        return touchLayout
    }

    private fun disableMapGestures() {
        handler.removeCallbacksAndMessages(null)
        // The scroll-gesture flag serves as the marker for whether all gestures are currently on.
        if (googleMap?.uiSettings?.isScrollGesturesEnabled == true) {
            googleMap?.uiSettings?.setAllGesturesEnabled(false)
        }
    }

    private fun enableMapGestures() {
        if (googleMap?.uiSettings?.isScrollGesturesEnabled == false) {
            // The 50 ms delay can be cancelled by disableMapGestures if a new multi-touch starts
            // right away.
            handler.postDelayed({
                googleMap?.uiSettings?.setAllGesturesEnabled(true)
            }, 50)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** Counts touch pointers and hands multi-touch gestures to the scale detector instead of the map. */
    private inner class TouchInterceptLayout(context: Context?) : FrameLayout(context!!) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // The double-tap detector sees every event, before any pointer counting or rerouting.
            gestureDetector?.onTouchEvent(ev)
            // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match for
            // whichever finger caused them.
            when (ev.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> pointerCount = 1
                MotionEvent.ACTION_POINTER_DOWN -> pointerCount++
                MotionEvent.ACTION_POINTER_UP -> pointerCount--
                MotionEvent.ACTION_UP -> pointerCount = 0
            }

            // With exactly one finger down neither branch runs, so after a pinch drops to one
            // finger the map gestures stay off until every finger lifts.
            if (pointerCount > 1) {
                disableMapGestures()
            } else if (pointerCount < 1) {
                enableMapGestures()
            }

            return if (pointerCount > 1) {
                // During multi-touch the map gets no events while the scale detector exists;
                // before the map is ready they go through normal dispatch.
                scaleDetector?.onTouchEvent(ev) ?: super.dispatchTouchEvent(ev)
            } else {
                super.dispatchTouchEvent(ev)
            }
        }
    }
}
