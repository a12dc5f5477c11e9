package com.callarix.cartracker.ui

import com.callarix.cartracker.Trip

/** A [Trip] together with the IMEI of the tracker it belongs to. */
data class CarTrip(val imei: String, val trip: Trip)
