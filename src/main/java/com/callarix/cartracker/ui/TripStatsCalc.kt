package com.callarix.cartracker.ui

import com.callarix.cartracker.Fix
import com.callarix.cartracker.Trip

object TripStatsCalc {
  const val STOPPED_KMH = 5.0                // intervals below this count as not moving
  const val STOP_MIN_S: Long = 20            // dips shorter than this are jitter, not a stop

  /** Moving/stopped time, stop count, moving average speed and time at or above 90 km/h,
   *  from the fixes sorted by time; the average uses the trip's own distance. */
  fun of(trip: Trip, track: List<Fix>): TripStats {
    val samples = track.sortedBy { it.time }
    var moving = 0L; var stopped = 0L; var over90 = 0L; var stops = 0; var stillRun = 0L
    for (i in 1 until samples.size) {
      val dt = (samples[i].time - samples[i - 1].time).coerceAtLeast(0)
      // Fixes at 600 and 400 deci-km/h average to 50 km/h.
      val kmh = (samples[i].speedD + samples[i - 1].speedD) / 20.0   // deci-km/h, averaged, → km/h
      if (kmh < STOPPED_KMH) { stopped += dt; stillRun += dt }
      else {
        // A stop is counted only once motion resumes. A still run at the trip's end adds stopped
        // time but no stop.
        if (stillRun >= STOP_MIN_S) stops++           // a long enough still run counts as a stop
        stillRun = 0; moving += dt
        if (kmh >= 90) over90 += dt
      }
    }
    // Metres per second times 3.6: 18000 m over 1800 s of moving gives 36 km/h.
    val avg = if (moving > 0) trip.distanceM / moving * 3.6 else 0.0
    return TripStats(moving, stopped, stops, avg, over90)
  }
}
