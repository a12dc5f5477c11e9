package com.callarix.cartracker

/** One message of the live socket: a new status, new fixes, or both. */
data class LiveEvent(val imei: String? = null, val status: Status? = null, val fixes: List<Fix>? = null)
