package com.callarix.cartracker

/** A circle of a place: centre in degrees, radius in metres. */
data class Area(val lat: Double, val lon: Double, val radius_m: Double)
