package com.callarix.cartracker.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId

// A picked day searches for trips before the end of that day.
private fun onDatePicked(
    picking: MutableState<Boolean>,
    query: TripQuery,
    onQuery: (TripQuery) -> Unit,
    date: LocalDate,
) {
    picking.value = false
    // Bound is midnight after the picked day in the device zone, as epoch seconds, so the whole
    // picked day stays included.
    val before = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    onQuery(query.copy(before = before))
}

/**
 * stickyHeader is experimental, so the opt-in is required.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.tripsListContent(
    query: TripQuery,
    loading: Boolean,
    failed: Boolean,
    more: Boolean,
    list: List<CarTrip>,
    onQuery: (TripQuery) -> Unit,
    onRetry: (TripQuery) -> Unit,
    onOpen: (CarTrip) -> Unit,
    scope: List<CarTrip>,
    withTrips: List<CarTrip>,
    several: Boolean,
    shown: String,
    only: MutableState<String>,
    picking: MutableState<Boolean>,
    byImei: Map<String, String>,
    byDay: List<Pair<LocalDate, List<CarTrip>>>,
    dayTotals: Map<LocalDate, Totals>,
    nowS: Long,
    labels: PlaceLabels,
) {
    item(key = "filters") {
        Filters(
            withTrips = withTrips,
            several = several,
            only = shown,
            onOnly = { only.value = it },
            query = query,
            onQuery = onQuery,
            onDate = { picking.value = true },
            modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
        )
    }

    // Daily history, hidden while searching by date.
    if (query.before == null && dayTotals.isNotEmpty()) {
        item(key = "history") {
            HistoryCard(days = dayTotals, nowS = nowS, modifier = Modifier.padding(bottom = 8.dp))
        }
    }

    // Each day must appear once in byDay, or the "day/" header keys collide.
    byDay.forEach { (day, dayTrips) ->
        stickyHeader(key = "day/$day") {
            // Without a known day total, the trips shown for that day are summed.
            DayHeader(
                day = day,
                totals = dayTotals[day] ?: Stats.total(dayTrips.map { it.trip }),
                nowS = nowS,
            )
        }
        items(
            count = dayTrips.size,
            key = { "${dayTrips[it].imei}/${dayTrips[it].trip.startSeq}" },
        ) { i ->
            carTripRow(dayTrips, byImei, labels, onOpen, several, shown, i)
        }
    }

    // The footer is always the last item, whatever the loading state.
    item(key = "end") { endFooter(failed, loading, more, list, query, onRetry, scope) }

}
