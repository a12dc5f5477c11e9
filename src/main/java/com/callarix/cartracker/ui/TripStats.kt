package com.callarix.cartracker.ui

/** A trip's moving/stopped breakdown, derived from its GPS fixes. */
data class TripStats(val movingS: Long, val stoppedS: Long, val stops: Int, val movingAvgKmh: Double, val over90S: Long)
