package com.callarix.cartracker

/** Latest state of one tag, with the gaps between its sightings. */
data class BeaconStats(
    val lastSeen: Long = 0,
    val rssi: Int = 0,
    val gaps: Int = 0,
    val lastGapS: Long = 0,
    val sumGapS: Long = 0,
    val maxGapS: Long = 0,
) {
    /**
     * With no gaps this returns 0.0, not NaN. For example, sumGapS 300 over 3 gaps gives 100.0.
     */
    val avgGapS get() = if (gaps > 0) sumGapS.toDouble() / gaps else 0.0
}
