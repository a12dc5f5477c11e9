package com.callarix.cartracker

/** One day of data usage: [day] date, [kb] kilobytes consumed. */
data class Usage(val day: String, val kb: Int)
