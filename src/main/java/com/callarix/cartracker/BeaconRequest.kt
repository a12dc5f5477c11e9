package com.callarix.cartracker

/** One tag, by its address. */
data class BeaconRequest(val addr: String)
