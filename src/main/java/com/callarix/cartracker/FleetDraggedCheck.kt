package com.callarix.cartracker

import com.google.android.gms.maps.model.CameraPosition

// True once the camera has left [start]: zoom, bearing or tilt changed, or the target moved more than 2 dp.
class FleetDraggedCheck(private val start: CameraPosition) {
  operator fun invoke(p: CameraPosition): Boolean {
    val zoomChanged = p.zoom != start.zoom || p.bearing != start.bearing || p.tilt != start.tilt
    // Pan distance is only measured when zoom, bearing and tilt are unchanged.
    val panned = !zoomChanged && movedDp(start.target, p) > 2.0
    return zoomChanged || panned
  }
}
