package com.callarix.cartracker

/** Cells of 0.001° (about 100 m): points in one cell share one address. */
object AddressCell {
    fun key(latE6: Long, lonE6: Long): String = "${Math.floorDiv(latE6, 1000L)}:${Math.floorDiv(lonE6, 1000L)}"
}
