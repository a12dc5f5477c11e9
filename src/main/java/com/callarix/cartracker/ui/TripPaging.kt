package com.callarix.cartracker.ui

import com.callarix.cartracker.DayTotal
import com.callarix.cartracker.Trip
import java.time.LocalDate

/** Rolling window: trips at or newer than the newest per-car last-loaded startTime; older deferred. */
object TripPaging {
  const val PAGE = 30

  /** max over cars of that car's oldest loaded trip; null while any in scope is unloaded;
   *  a loaded-but-exhausted car is no constraint. MIN_VALUE if no in-scope car constrains it. */
  fun cutoff(feeds: Map<String, TripFeed>, scope: Collection<String>): Long? {
    // Starts at MIN_VALUE so that, when every car is exhausted, empty or failed, all loaded trips
    // pass the filter.
    var c = Long.MIN_VALUE
    for (imei in scope) {
      val f = feeds[imei] ?: return null
      if (!f.loaded) { if (f.failed) continue; return null }  // failed = settled
      if (f.exhausted || f.trips.isEmpty()) continue
      // Trips are newest-first, so last() is a car's oldest loaded trip. The merged list is
      // complete only down to the newest of these. If A's oldest is 1000 and B's is 500, the
      // cutoff is 1000, and B's trips from 500 to 999 wait until A loads further.
      c = maxOf(c, f.trips.last().startTime)
    }
    return c
  }

  /** only trips at/newer than the cutoff, newest-first across all scoped cars */
  fun visible(feeds: Map<String, TripFeed>, scope: Collection<String>): List<CarTrip> {
    val c = cutoff(feeds, scope) ?: return emptyList()
    return scope.flatMap { imei ->
      (feeds[imei]?.trips ?: emptyList()).filter { it.startTime >= c }.map { CarTrip(imei, it) }
    }.sortedByDescending { it.trip.startTime }
  }

  /** cars whose oldest loaded trip is exactly the cutoff and may have more to fetch */
  fun toLoad(feeds: Map<String, TripFeed>, scope: Collection<String>): List<String> {
    val c = cutoff(feeds, scope) ?: return emptyList()
    return scope.filter { imei ->
      val f = feeds[imei] ?: return@filter false
      // Only cars sitting at the cutoff hold the window back, so loading any other car would not
      // move it. Cars already loading are skipped so a request in flight isn't repeated.
      f.loaded && !f.exhausted && !f.loading && !f.failed && f.trips.isNotEmpty() && f.trips.last().startTime == c
    }
  }

  /** true while any in-scope car may have unloaded history */
  fun hasMore(feeds: Map<String, TripFeed>, scope: Collection<String>): Boolean =
    scope.any { imei -> feeds[imei]?.let { !(it.loaded && it.exhausted) } ?: true }

  /**
   * True when any car has no feed, has not loaded its first page, or has a request in flight.
   */
  fun loading(feeds: Map<String, TripFeed>, scope: Collection<String>): Boolean =
    scope.any { imei -> feeds[imei]?.let { !(it.loaded && !it.loading) } ?: true }

  /** any in-scope car failed */
  fun failed(feeds: Map<String, TripFeed>, scope: Collection<String>): Boolean =
    scope.any { imei -> feeds[imei]?.failed == true }

  /** totals by day, summed over the in-scope cars; unparsable days are skipped */
  fun days(days: Map<String, List<DayTotal>>, scope: Collection<String>): Map<LocalDate, Totals> {
    val out = HashMap<LocalDate, Totals>()
    for (imei in scope) for (d in days[imei] ?: emptyList()) {
      val day = runCatching { LocalDate.parse(d.day) }.getOrNull() ?: continue
      out[day] = (out[day] ?: Totals()) + Totals(d.trips, d.distance_m, d.driving_s)
    }
    return out
  }

  /** first page landed: refresh page one, retain older pages paged before */
  fun withFirstPage(old: TripFeed, page: List<Trip>): TripFeed {
    // A short first page is the whole history, so any older pages are dropped.
    if (page.size < PAGE) return TripFeed(page, loaded = true, exhausted = true)
    if (!old.loaded) return TripFeed(page, loaded = true)
    val edge = page.last().startTime
    // Older pages keep only trips strictly older than this page's oldest, so rows in both appear
    // once.
    return old.copy(trips = page + old.trips.filter { it.startTime < edge }, loading = false, failed = false)
  }

  /** next page landed: append the rows older than `before` */
  fun withNextPage(old: TripFeed, before: Long, page: List<Trip>): TripFeed {
    val tail = page.filter { it.startTime < before }
    // An empty tail means no progress, so the feed is marked exhausted rather than refetching the
    // same page.
    return old.copy(trips = old.trips + tail, exhausted = page.size < PAGE || tail.isEmpty(),
                    loading = false, failed = false)
  }
}
