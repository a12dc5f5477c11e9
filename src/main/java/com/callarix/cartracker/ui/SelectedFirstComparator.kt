package com.callarix.cartracker.ui

/** Orders clusters of car indices so the one containing the selected car comes last. */
class SelectedFirstComparator(private val cars: List<MapCar>, private val selected: String?) :
    Comparator<List<Int>> {
    /**
     * Boolean order puts false first, so the cluster holding the selected car sorts last.
     */
    override fun compare(a: List<Int>, b: List<Int>): Int {
        val sa = a.any { cars[it].imei == selected }
        val sb = b.any { cars[it].imei == selected }
        return sa.compareTo(sb)
    }
}
