package com.callarix.cartracker

/** One calendar day of wake statistics: [wakes] = number of wakes on [day]. */
data class WakeDay(val day: String, val wakes: Int, val park_gnss_s: Int, val peak_mms2: Int)
