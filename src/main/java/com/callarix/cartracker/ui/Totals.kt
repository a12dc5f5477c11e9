/*
 * Accumulates trip statistics immutably: each plus returns a new Totals, either adding one Trip or
 * merging two Totals, and summary formats the counts for display.
 */
package com.callarix.cartracker.ui

import android.content.res.Resources
import com.callarix.cartracker.R
import com.callarix.cartracker.Trip

/** Totali cumulativi dei viaggi: numero, distanza (m) e tempo di guida (s). */
data class Totals(val trips: Int = 0, val distanceM: Double = 0.0, val drivingS: Long = 0) {
    /**
     * Driving time is endTime minus startTime, e.g. 1000 and 1600 add 600 to drivingS.
     */
    operator fun plus(t: Trip) = Totals(trips + 1,
        distanceM + t.distanceM, drivingS + (t.endTime - t.startTime))
    operator fun plus(o: Totals) = Totals(trips + o.trips, distanceM + o.distanceM, drivingS + o.drivingS)
    fun summary(res: Resources) =
        "${res.getQuantityString(R.plurals.trips_count, trips, trips)} · ${Format.distance(distanceM)} · ${Format.duration(drivingS)}"
}
