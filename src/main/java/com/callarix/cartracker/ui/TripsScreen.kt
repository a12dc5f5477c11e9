package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.DayTotal
import com.callarix.cartracker.Device

@Composable
fun TripsScreen(
    cars: List<Device>,
    feeds: Map<String, TripFeed>,
    /** Per-day totals per car; their days are the ones the calendar offers. */
    days: Map<String, List<DayTotal>>,
    /** Paging position and the day filter the user chose. */
    query: TripQuery,
    labels: PlaceLabels,
    nowS: Long,
    onOpen: (CarTrip) -> Unit,
    onQuery: (TripQuery) -> Unit,
    /** Fetch another page of these cars' trips. */
    onMore: (List<String>) -> Unit,
    onRetry: (List<String>) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    LocalContext.current.resources

    val withTrips = cars.filter { it.can("trips") }
    val several = withTrips.size > 1
    // Selected car's imei, or null for every car.
    val only = rememberSaveable { mutableStateOf<String?>(null) }
    // A saved selection whose car no longer offers trips is treated as null, so the screen falls
    // back to every car.
    val current = only.value?.takeIf { k -> withTrips.any { it.imei == k } }
    // The selected car alone, else every car with trips.
    val imeis = withTrips.map { it.imei }
    // Keyed on the imei list rather than the cars, so a new cars list with the same imeis keeps
    // the same scope.
    val scoped = remember(current, imeis) { current?.let { listOf(it) } ?: withTrips.map { it.imei } }
    val tripList = remember(feeds, scoped) { TripPaging.visible(feeds, scoped) }
    val visibleDays = remember(days, scoped) { TripPaging.days(days, scoped) }
    val byImei = remember(cars) { cars.associateBy { it.imei } }
    val loading = TripPaging.loading(feeds, scoped)
    val failed = TripPaging.failed(feeds, scoped)
    val more = TripPaging.hasMore(feeds, scoped)
    val picking = remember { mutableStateOf(false) }
    if (picking.value) {
        val marked = visibleDays.keys
        // Opens at the day just before the current page's bound, if there is one.
        val anchor = query.before?.minus(1)?.let { ts -> Format.localDay(ts) }
        DayPicker(
            days = marked,
            initial = anchor,
            nowS = nowS,
            onPick = { ts -> pickDay(onQuery, query, picking, ts) },
            onDismiss = { picking.value = false }
        )
    }

    // Back to the top when the query or the selected car changes.
    LaunchedEffect(query, current) {
        if (listState.firstVisibleItemIndex > 0) listState.scrollToItem(0)
    }
    // The collector below keeps running across recompositions, so it reads the
    // latest feeds through this state.
    val currentFeeds by rememberUpdatedState(feeds)
    // Restarts when the scope changes, so the collector asks for pages of the newly scoped cars.
    LaunchedEffect(listState, scoped) {
        // Near the end of the list (within the last four items) more trips are asked for.
        snapshotFlow {
            val layout = listState.layoutInfo
            // On an empty list both sides are 0 (0 >= -4), so an empty list always counts as being
            // at the end.
            val atEnd = (layout.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
                layout.totalItemsCount - 4
            // Pairing with the feeds makes the flow emit again when new feeds arrive while the
            // list stays at its end, not only when atEnd flips.
            atEnd to currentFeeds
        }.collect(TripsScreenMoreCollector(scoped, onMore))
    }
    val dayGroups = remember(tripList) {
        tripList.groupBy { Format.localDay(it.trip.startTime) }.toList()
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        tripsItems(
            query, visibleDays, dayGroups, withTrips, several, current, only, onQuery, picking, nowS,
            byImei, labels, onOpen, failed, loading, more, tripList, onRetry, scoped, this
        )
    }
}

private const val HISTORY_ROWS = 5
