/*
 * Renders the trip list and the single-trip detail screen with Jetpack Compose. TripsScreen
 * narrows the cars that can show trips to the selected car or to all of them. It asks TripPaging
 * for the visible trips, day totals and paging flags, and tripsListContent lays these out in a
 * LazyColumn: filters, a history card, day groups with sticky headers and trip cards, then a
 * footer. A snapshotFlow watches the scroll position, and TripsScreenMoreCollector calls onMore
 * when the list nears its end. A picked calendar day goes through DayPicker and onDatePicked and
 * comes back to the caller as a new `before` bound through onQuery. TripDetailScreen shows one
 * trip's map, statistics from TripStatsCalc and a SpeedChart once its track has at least two
 * fixes.
 */
package com.callarix.cartracker.ui

import android.content.res.Resources
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Car
import com.callarix.cartracker.DayTotal
import com.callarix.cartracker.Device
import com.callarix.cartracker.Fix
import com.callarix.cartracker.R
import com.callarix.cartracker.Trip
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.ceil
import kotlinx.coroutines.flow.FlowCollector

/**
 * The query is held by the caller: every filter change goes out through onQuery and returns as a
 * new `query`. The only state kept here is the car choice (saved) and whether the date picker is
 * open.
 */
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
    // Only devices whose can("trips") is true take part in the chips, the scope and paging. byImei
    // below still covers every car, so a trip's car line can use any device.
    val withTrips = cars.filter { it.can("trips") }
    // With one car or none, Filters hides the car chips and carTripRow leaves the car line off
    // every card.
    val several = withTrips.size > 1
    // Selected car's imei, or null for every car.
    val only = rememberSaveable { mutableStateOf<String?>(null) }
    // A saved imei that no longer matches any car with trips becomes null, so the screen falls
    // back to every car instead of an empty scope.
    val current = only.value?.takeIf { k -> withTrips.any { it.imei == k } }
    // The selected car alone, else every car with trips.
    val imeis = withTrips.map { it.imei }
    // The keys are compared by equality, so scoped is rebuilt only when the selection or the car
    // list really changes. The paging effect below is keyed on it and restarts only then.
    val scoped = remember(current, imeis) { current?.let { listOf(it) } ?: imeis }
    val tripList = remember(feeds, scoped) { TripPaging.visible(feeds, scoped) }
    val visibleDays = remember(days, scoped) { TripPaging.days(days, scoped) }
    val byImei = remember(cars) { cars.associateBy { it.imei } }
    // These three are recomputed on each recomposition and only decide what the footer item shows.
    val loading = TripPaging.loading(feeds, scoped)
    val failed = TripPaging.failed(feeds, scoped)
    val more = TripPaging.hasMore(feeds, scoped)
    // This uses remember, not rememberSaveable, so a recreated screen starts with the picker
    // closed.
    val picking = remember { mutableStateOf(false) }
    if (picking.value) {
        // The marked days are the keys of visibleDays. DayPicker allows only these days, unless
        // the set is empty.
        val marked = visibleDays.keys
        // Opens at the day just before the current page's bound, if there is one.
        val anchor = query.before?.minus(1)?.let { ts -> Format.localDay(ts) }
        DayPicker(
            days = marked,
            initial = anchor,
            nowS = nowS,
            onPick = { ts -> onDatePicked(picking, query, onQuery, ts) },
            onDismiss = { picking.value = false }
        )
    }

    // Back to the top when the query or the selected car changes.
    LaunchedEffect(query, current) {
        // This also runs on first composition. When the first visible item is already index 0, no
        // scroll is made.
        if (listState.firstVisibleItemIndex > 0) listState.scrollToItem(0)
    }
    // The collector below keeps running across recompositions, so it reads the
    // latest feeds through this state.
    val currentFeeds by rememberUpdatedState(feeds)
    // The effect is keyed on scoped, so a new scope restarts the collector with the new imei list.
    LaunchedEffect(listState, scoped) {
        // Near the end of the list (within the last four items) more trips are asked for.
        snapshotFlow {
            // layoutInfo is read inside snapshotFlow, so every layout or scroll change
            // re-evaluates the pair.
            val layout = listState.layoutInfo
            // For example, with 20 items and last visible index 16, 16 >= 20 - 4 is true. With no
            // items, 0 >= -4 is also true, so an empty list counts as being at its end.
            val atEnd = (layout.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
                layout.totalItemsCount - 4
            // snapshotFlow emits only when the pair changes. Including the feeds means a newly
            // arrived page emits again while the list is still at its end, which asks for the
            // following page.
            atEnd to currentFeeds
        }.collect(TripsScreenMoreCollector(scoped, onMore))
    }
    // groupBy keeps the order in which each day first appears and the order of trips within a day,
    // so the groups follow tripList's order.
    val dayGroups = remember(tripList) {
        tripList.groupBy { Format.localDay(it.trip.startTime) }.toList()
    }
    // The padding has no top value; the filters item adds its own top padding.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // The arguments are positional and must follow tripsListContent's parameter order: current
        // goes to `shown`, visibleDays to `dayTotals` and scoped to `scope`.
        tripsListContent(
            query, loading, failed, more, tripList, onQuery, onRetry, onOpen, scoped, withTrips, several,
            current, only, picking, byImei, dayGroups, visibleDays, nowS, labels
        )
    }
}

/**
 * This is how many earlier periods the history card lists before its show-all toggle is needed.
 */
private const val HISTORY_ROWS = 5

/**
 * Flips only the "with me" flag. Every other query field, including a date bound, is kept.
 */
private fun toggleMine(onQuery: (TripQuery) -> Unit, query: TripQuery) = onQuery(query.copy(mine = !query.mine))
/**
 * Turns the "with me" flag off and leaves the rest of the query unchanged.
 */
private fun clearMine(onQuery: (TripQuery) -> Unit, query: TripQuery) = onQuery(query.copy(mine = false))
/**
 * Hands the device's imei to the selection callback, which stores it as the single selected car.
 */
private fun selectDeviceOnly(onOnly: (String) -> Unit, d: Device) = onOnly(d.imei)

@Composable private fun DeviceTitle(d: Device, res: Resources) {
    Text(d.title(res))
}

// Car chips (when several cars have trips), "with me", go to a day; while a day is set, the
// bound it puts and a way back to the latest trips.
@Composable
private fun Filters(
    withTrips: List<Device>,
    several: Boolean,
    only: String?,
    onOnly: (String?) -> Unit,
    query: TripQuery,
    onQuery: (TripQuery) -> Unit,
    onDate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These resources are passed to DeviceTitle so each chip can call Device.title.
    val res = LocalContext.current.resources
    Column(modifier) {
        // Chips wrap onto new lines when the row is too narrow.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (several) {
                // "All cars" is selected exactly when no single car is chosen. Tapping it sends
                // null, which clears the choice.
                FilterChip(selected = only == null, onClick = { onOnly(null) },
                    label = { Text(stringResource(R.string.all_cars)) })
                withTrips.forEach { d ->
                    FilterChip(selected = only == d.imei, onClick = { selectDeviceOnly(onOnly, d) },
                        label = { DeviceTitle(d, res) })
                }
            }
            FilterChip(selected = query.mine, onClick = { toggleMine(onQuery, query) },
                label = { Text(stringResource(R.string.with_me)) })
            // onDate only opens the picker; the dialog itself is composed by TripsScreen.
            AssistChip(onClick = onDate, label = { Text(stringResource(R.string.go_to_day)) },
                leadingIcon = { Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(18.dp)) })
        }
        // Reading the value once into a local means the null check also covers its use in the text
        // below.
        val before = query.before
        if (before != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // before is the midnight after the picked day, so the second before it is that day.
                Text(
                    stringResource(R.string.trips_until, Format.localDay(before - 1)
                        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Clearing `before` returns to the newest trips while keeping the "with me" flag.
                TextButton(onClick = { onQuery(query.copy(before = null)) }) {
                    Text(stringResource(R.string.latest_trips))
                }
            }
        }
    }
}

/**
 * Material3's DatePicker stores days as UTC-midnight milliseconds. Every conversion here therefore
 * goes through utcMillis or ZoneOffset.UTC, never the device zone.
 */
@Composable
private fun DayPicker(days: Set<LocalDate>, initial: LocalDate?,
                      nowS: Long, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // Today is derived from nowS with the same Format.localDay used for the trip day groups.
    val today = Format.localDay(nowS)
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial?.utcMillis(),
        initialDisplayedMonthMillis = (initial ?: days.maxOrNull() ?: today).utcMillis(),
        yearRange = IntRange(days.minOrNull()?.year ?: today.year, today.year),
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val d = Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(ZoneOffset.UTC).toLocalDate()
                // For example, with an empty set every day up to today can be picked. Otherwise a
                // day must be both marked and no later than today.
                return d <= today && (days.isEmpty() || d in days)
            }
            // Years after the current year cannot be chosen.
            override fun isSelectableYear(year: Int): Boolean = year <= today.year
        })
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let {
                        // The selection is a UTC-midnight value, so reading it back in UTC gives
                        // the calendar day the user tapped.
                        onPick(Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC).toLocalDate())
                    }
                },
                enabled = state.selectedDateMillis != null
            ) { Text(stringResource(R.string.trip_search)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    ) { DatePicker(state = state, showModeToggle = false) }
}

/**
 * Turns a day into its UTC-midnight milliseconds, the form the DatePicker state expects.
 */
private fun LocalDate.utcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

@Composable private fun DayHeader(day: LocalDate, totals: Totals, nowS: Long) {
    val res = LocalContext.current.resources
    // The header has a surface background so that, while it is pinned as a sticky header, cards
    // scrolling under it are hidden.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Noon is used to turn the day into an epoch second, so the instant falls inside that day
        // in the system zone even when a clock change skips or repeats midnight.
        Text(Format.day(res, day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), nowS),
            style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f))
        // Day's totals on the right
        Text(totals.summary(res), style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Driving history card: keeps the selected period and the "all" flag in saved state,
// builds the history list for the chosen period and shows it in a section card.
@Composable
private fun HistoryCard(days: Map<LocalDate, Totals>, nowS: Long, modifier: Modifier = Modifier) {
    // The chosen period and the expanded flag are saved, so they survive recreation. Month is the
    // default period.
    val periodState = rememberSaveable { mutableStateOf(Period.MONTH) }
    // The delegate and the state object passed down are the same state, so changes made by the
    // child update this card.
    var period by periodState
    val allState = rememberSaveable { mutableStateOf(false) }
    var showAll by allState
    val res = LocalContext.current.resources
    // Reactive to the selected period: recompute whenever it changes.
    val history = remember(days, period, nowS / 3600) {
        Stats.history(res, days, period, nowS)
    }
    // Nothing is drawn when there are no periods. This also makes sure history.first() in the
    // content always has an element.
    if (history.isEmpty()) return

    SectionCard(stringResource(R.string.driving), modifier, Icons.Outlined.Insights) {
        // This calls the ColumnScope overload of the same name, passing the state objects so the
        // content can change the period and the expanded flag.
        HistoryCard(history, allState, periodState)
    }
}

// The history card's content: the period selector, the totals row and the per-period bars.
@Composable
private fun ColumnScope.HistoryCard(
    history: List<PeriodTotals>,
    allState: MutableState<Boolean>,
    periodState: MutableState<Period>,
) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // There is one segment per Period entry. Index and entry count pick the segment shape.
        // Only WEEK gets the weeks label; every other entry gets months.
        Period.entries.forEachIndexed { i, p ->
            SegmentedButton(
                selected = periodState.value == p,
                onClick = { onPeriodSelected(p, periodState, allState) },
                shape = SegmentedButtonDefaults.itemShape(i, Period.entries.size),
                label = { Text(stringResource(if (p == Period.WEEK) R.string.weeks else R.string.months)) },
            )
        }
    }
    // The first entry is shown as the current period with full stats. The rest are listed as
    // earlier periods.
    val current = history.first()
    Spacer(Modifier.height(16.dp))
    Text(
        current.label,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth()) {
        Stat(stringResource(R.string.driving), Format.duration(current.totals.drivingS), Modifier.weight(1f))
        Stat(stringResource(R.string.distance), Format.distance(current.totals.distanceM), Modifier.weight(1f))
        Stat(stringResource(R.string.trips_label), current.totals.trips.toString(), Modifier.weight(1f))
    }
    val earlier = history.drop(1)
    if (earlier.isNotEmpty()) {
        // Bars are scaled against the longest distance of all periods, the current one included.
        // The floor of 1.0 avoids dividing by zero when every distance is 0. For example, a 50 km
        // period against a 200 km maximum fills 0.25 of its bar.
        val maxDist = history.maxOf { it.totals.distanceM }.coerceAtLeast(1.0)
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        // While collapsed, at most HISTORY_ROWS earlier periods are listed.
        val shown = if (allState.value) earlier else earlier.take(HISTORY_ROWS)
        for (p in shown) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        p.label,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // A period with no trips shows the no-driving text instead of a zero duration
                    // and distance.
                    Text(
                        if (p.totals.trips == 0) stringResource(R.string.no_driving)
                        else "${Format.duration(p.totals.drivingS)} · ${Format.distance(p.totals.distanceM)}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Passing an empty drawStopIndicator removes the indicator's end marker, leaving a
                // plain bar.
                LinearProgressIndicator(
                    progress = { (p.totals.distanceM / maxDist).toFloat() },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    drawStopIndicator = {},
                )
            }
        }
        // The toggle appears only when the list is longer than HISTORY_ROWS. With exactly five
        // earlier periods there is nothing hidden and no toggle.
        if (earlier.size > HISTORY_ROWS) {
            TextButton({ allState.value = !allState.value }, modifier = Modifier.padding(top = 4.dp)) {
                historyCardButtonContent(earlier, allState)
            }
        }
    }
}

/** Switches the period range and collapses the older group. */
private fun onPeriodSelected(
    p: Period,
    periodState: MutableState<Period>,
    allState: MutableState<Boolean>,
) {
    // Changing the period also collapses the list, so the new period's history starts short.
    periodState.value = p
    allState.value = false
}

/** The label for the show-all/show-less toggle, always carrying the count of earlier items. */
@Composable
private fun RowScope.historyCardButtonContent(earlier: List<PeriodTotals>, allState: MutableState<Boolean>) {
    // Both strings receive earlier.size as their format argument, whichever label is shown.
    Text(
        stringResource(
            if (allState.value) R.string.show_less else R.string.show_all,
            earlier.size,
        ),
    )
}

// A tappable card for one trip: its car, ends, stats and occupants.
@Composable
@Suppress("LongParameterList")
internal fun TripCard(
    carTrip: CarTrip,
    car: Device?,
    labels: PlaceLabels,
    onOpen: (CarTrip) -> Unit,
    modifier: Modifier,
) {
    val trip = carTrip.trip
    // The duration uses the same units as the trip times. It feeds both the duration text and the
    // average speed.
    val duration = trip.endTime - trip.startTime
    // Pressed feedback comes from a real click on the card.
    Card(
        onClick = { onOpen(carTrip) },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 14.dp)) {
            // car is null unless trips of several cars are listed (see carTripRow), so single-car
            // lists have no car line.
            if (car != null) CarLine(car, Modifier.padding(bottom = 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TripEnds(trip, labels, Modifier.weight(1f))
                Icon(Icons.Outlined.ChevronRight, stringResource(R.string.open_trip), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
            // Distance, duration and average speed on one line next to the occupants;
            // the row wraps when it doesn't fit.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(end = 8.dp),
            ) {
                // The stats are kept on a single ellipsized line, so a long text never pushes the
                // occupants out of the wrapping row.
                Text(
                    text = Format.distance(trip.distanceM) +
                        " · " + Format.duration(duration) +
                        " · " + stringResource(
                            R.string.avg_speed,
                            Format.speed(Format.averageKmh(trip.distanceM, duration)),
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Occupants(trip)
            }
        }
    }
}

// Lays out the start and end of a trip: a dashed vertical rail with dot markers on the left,
// and the two trip end entries on the right.
@Composable
fun TripEnds(trip: Trip, labels: PlaceLabels, modifier: Modifier = Modifier) {
    val rail = MaterialTheme.colorScheme.outline
    val dot = MaterialTheme.colorScheme.primary
    // IntrinsicSize.Min makes the row as tall as the text column, which gives the Canvas's
    // fillMaxHeight a bounded height to draw the rail across.
    Row(
        modifier = modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxHeight()
                .width(12.dp)
        ) {
            val r = 4.5.dp.toPx()
            // The dots sit 11dp from the top and bottom edges, half of the 22dp minimum height of
            // each TripEnd row, so each dot lines up with the centre of its end's row.
            val top = Offset(size.width / 2f, 11.dp.toPx())
            val bottom = Offset(size.width / 2f, size.height - 11.dp.toPx())

            // The rail stops 2dp beyond the edge of each dot, leaving a gap on both ends.
            val lineStart = top.copy(y = top.y + r + 2.dp.toPx())
            val lineEnd = bottom.copy(y = bottom.y - r - 2.dp.toPx())
            // A 0.1px dash with a round cap and a 4dp gap draws the rail as a row of round dots
            // 4dp apart.
            drawLine(
                color = rail,
                start = lineStart,
                end = lineEnd,
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f, 4.dp.toPx()))
            )

            // The start is drawn as a hollow ring and the end as a filled dot.
            drawCircle(color = dot, radius = r, center = top, style = Stroke(width = 2.dp.toPx()))
            drawCircle(color = dot, radius = r, center = bottom)
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TripEnd(trip.startTime, trip.startLatE6, trip.startLonE6, labels)
            Spacer(Modifier.height(8.dp))
            TripEnd(trip.endTime, trip.endLatE6, trip.endLonE6, labels)
        }
    }
}

// Draws the end of a trip: its clock time and, when a label is known for the position,
// that label beside it, highlighted if the position is a saved place.
@Composable
private fun TripEnd(time: Long, latE6: Long, lonE6: Long, labels: PlaceLabels) {
    // Without a label, only the clock time is shown.
    val label = labels.of(latE6, lonE6)
    // A position counts as a saved place only when it has a label and isPlace also holds.
    val known = label != null && labels.isPlace(latE6, lonE6)
    Row(modifier = Modifier.heightIn(min = 22.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The minimum width keeps the labels of both ends starting at the same x.
        Text(Format.clock(time), modifier = Modifier.widthIn(min = 68.dp),
            style = MaterialTheme.typography.titleSmall)
        if (label != null) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
                color = if (known) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (known) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

@Composable
fun TripDetailScreen(
    trip: Trip,
    track: List<Fix>,
    trackError: String?,
    nowS: Long,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    car: Device? = null,
    labels: PlaceLabels = PlaceLabels(),
) {
    val res = LocalContext.current.resources
    val duration = trip.endTime - trip.startTime
    // Stats need at least two fixes. With zero or one fix, stats stays null and the loading or
    // error branch below is shown.
    val stats = remember(trip, track) { if (track.size > 1) TripStatsCalc.of(trip, track) else null }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The map takes all remaining height through weight(1f), and the back button overlays its
        // top-left corner.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The last fix of the track is passed as RouteMap's first argument, together with the
            // whole track.
            RouteMap(track.lastOrNull(), track, modifier = Modifier.fillMaxSize())
            FilledTonalIconButton(onClick = onBack, modifier = Modifier.padding(12.dp)) {
                Text("←", style = MaterialTheme.typography.titleMedium)
            }
        }
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            if (car != null) CarLine(car, modifier = Modifier.padding(bottom = 4.dp))
            Text(
                "${Format.day(res, trip.startTime, nowS)}, ${Format.clock(trip.startTime)} – ${Format.clock(trip.endTime)}",
                style = MaterialTheme.typography.titleLarge,
            )
            Occupants(trip, modifier = Modifier.padding(top = 4.dp))
            // The start and end rows are skipped only when both the start and end latitudes are 0.
            if (trip.startLatE6 != 0L || trip.endLatE6 != 0L) {
                TripEnds(trip, labels, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(Modifier.height(16.dp))
            StatRow(
                { Stat(stringResource(R.string.distance), Format.distance(trip.distanceM), it, Icons.Outlined.Route) },
                { Stat(stringResource(R.string.duration), Format.duration(duration), it, Icons.Outlined.Schedule) },
            )
            if (stats == null) {
                // Track still loading, or it failed: show the error and a retry
                // button instead of a progress bar.
                Spacer(Modifier.height(16.dp))
                if (trackError != null) {
                    Text(
                        trackError,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            } else {
                // Top speed comes from the trip record. The moving average comes from the stats
                // computed from the track.
                StatRow(
                    { Stat(stringResource(R.string.top_speed), Format.speed(trip.maxSpeedKmh), it, Icons.Outlined.Bolt) },
                    { Stat(stringResource(R.string.moving_average), Format.speed(stats.movingAvgKmh), it, Icons.Outlined.Speed) },
                )
                StatRow(
                    {
                        // getQuantityString chooses the plural form from stats.stops and also uses
                        // it as the format argument. That count text is combined with the stopped
                        // duration.
                        Stat(
                            stringResource(R.string.stopped),
                            stringResource(
                                R.string.stopped_value,
                                Format.duration(stats.stoppedS),
                                res.getQuantityString(R.plurals.stops_count, stats.stops, stats.stops),
                            ),
                            it,
                            Icons.Outlined.PauseCircle,
                        )
                    },
                    { Stat(stringResource(R.string.at_90), Format.duration(stats.over90S), it, Icons.Outlined.Timer) },
                )
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.speed), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                SpeedChart(track, modifier = Modifier.fillMaxWidth().height(160.dp))
            }
        }
    }
}

/** Single line with the car's colour dot, its title and, when a model is set, its plate. */
@Composable
private fun CarLine(car: Device, modifier: Modifier = Modifier) {
    val res = LocalContext.current.resources
    // A device without car data falls back to a default Car, so the colour dot and the plate check
    // still have values.
    val carData = car.car ?: Car()
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CarDot(carData.color)
        Spacer(Modifier.width(6.dp))
        // The plate is shown only when a model is set. With an empty model, only the title is
        // shown.
        val plate = carData.plate.takeIf { carData.model.isNotEmpty() }
        // Empty parts are dropped before joining, so there is never a dangling separator.
        Text(
            listOf(car.title(res), plate ?: "").filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** Compact list of the people riding in the trip; draws nothing when there are none. */
@Composable
private fun Occupants(trip: Trip, modifier: Modifier = Modifier) {
    // Null occupants are treated the same as an empty list.
    val people = trip.occupants ?: emptyList()
    if (people.isEmpty()) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Outlined.Person,
            contentDescription = stringResource(R.string.occupants),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            people.joinToString(", "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The speed chart: km/h over time, with the peak marked and the clock times along
 * the bottom. A gap of more than a minute between fixes breaks the line.
 */
@Composable
private fun SpeedChart(track: List<Fix>, modifier: Modifier) {
    // Returning here also protects maxOf, first and maxBy below, which would throw on an empty
    // track.
    if (track.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val grid = MaterialTheme.colorScheme.outlineVariant
    val speedLine = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
    ) {
        // speedD is divided by 10 to get the value the axis plots and the peak label shows.
        val peak = track.maxOf { it.speedD } / 10.0
        // The scale top is rounded up to a multiple of 50 and is at least 50. For example, a peak
        // of 87 gives ceil(1.74) * 50 = 100, a peak of 100 stays 100, and a peak of 0 becomes 50.
        val yMax = (ceil(peak / 50.0) * 50).coerceAtLeast(50.0)
        val t0 = track.first().time
        val t1 = track.last().time
        // A floor of 1 keeps xOf from dividing by zero when the first and last fix share a time.
        val span = (t1 - t0).coerceAtLeast(1).toFloat()

        Canvas(Modifier.fillMaxSize()) {
            val axisW = 40.dp.toPx()       // left gutter kept clear for the labels
            val bottomY = size.height - 18.dp.toPx() // room for the clock ticks
            val topY = 8.dp.toPx()

            // The time t0 maps to the right edge of the label gutter, and t1 maps to the right
            // edge of the canvas.
            fun xOf(t: Long): Float = axisW + (t - t0) / span * (size.width - axisW)
            // A speed of 0 maps to bottomY and yMax maps to topY. The y axis grows downward, hence
            // the subtraction.
            fun yOf(kmh: Double): Float =
                (bottomY - (kmh / yMax) * (bottomY - topY)).toFloat()

            // Horizontal gridlines + speed scale
            var g = 0.0
            // Lines are drawn at 0, 50, … up to and including yMax. Because yMax is a multiple of
            // 50, the top line lands exactly on topY.
            while (g <= yMax) {
                val y = yOf(g)
                drawLine(grid, Offset(axisW, y), Offset(size.width, y), strokeWidth = 1f)
                // The scale label is raised 7dp so it sits on its gridline, in the gutter left of
                // axisW.
                val labelY = y - 7.dp.toPx()
                drawText(measurer, g.toInt().toString(), topLeft = Offset(0f, labelY), style = labelStyle.copy(color = ink))
                g += 50
            }

            // The speed line
            val path = Path()
            track.forEachIndexed { i, f ->
                val x = xOf(f.time); val y = yOf(f.speedD / 10.0)
                // A gap of more than a minute starts a new segment instead of
                // bridging the missing stretch with a straight line.
                if (i == 0 || f.time - track[i - 1].time > 60L) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
            drawPath(
                path, speedLine,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Peak marker: the dot, then the number beside it.
            val top = track.maxBy { it.speedD }
            // maxBy returns the first fix with the highest speedD, which has the same value as
            // `peak`, so the dot and its number match.
            val tp = Offset(xOf(top.time), yOf(top.speedD / 10.0))
            drawCircle(speedLine, 4.dp.toPx(), tp)
            val txt = measurer.measure(Format.speed(peak), style = labelStyle.copy(color = ink))
            // The number is centred over the dot, clamped horizontally between the gutter and the
            // right edge, and kept from going above the canvas top.
            drawText(txt, topLeft = Offset((tp.x - txt.size.width / 2).coerceIn(axisW, size.width - txt.size.width), (tp.y - txt.size.height - 4.dp.toPx()).coerceAtLeast(0f)))

            // Clock ticks along the bottom
            val startTxt = measurer.measure(Format.clock(t0), style = labelStyle.copy(color = ink))
            // The start time is left-aligned at the gutter and the end time right-aligned at the
            // canvas edge, both below bottomY.
            drawText(startTxt, topLeft = Offset(axisW, bottomY + 4.dp.toPx()))
            val endTxt = measurer.measure(Format.clock(t1), style = labelStyle.copy(color = ink))
            drawText(endTxt, topLeft = Offset(size.width - endTxt.size.width, bottomY + 4.dp.toPx()))
        }
    }
}

// A picked day searches for trips before the end of that day.
private fun onDatePicked(
    picking: MutableState<Boolean>,
    query: TripQuery,
    onQuery: (TripQuery) -> Unit,
    date: LocalDate,
) {
    // The dialog is closed before the query changes.
    picking.value = false
    // For example, a picked day D gives the midnight that starts D+1 in the system zone. Filters
    // and the picker's anchor subtract one second to show D again.
    val before = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    onQuery(query.copy(before = before))
}

/**
 * The opt-in is needed for stickyHeader.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.tripsListContent(
    query: TripQuery,
    loading: Boolean,
    failed: Boolean,
    more: Boolean,
    list: List<CarTrip>,
    onQuery: (TripQuery) -> Unit,
    onRetry: (List<String>) -> Unit,
    onOpen: (CarTrip) -> Unit,
    scope: List<String>,
    withTrips: List<Device>,
    several: Boolean,
    shown: String?,
    only: MutableState<String?>,
    picking: MutableState<Boolean>,
    byImei: Map<String, Device>,
    byDay: List<Pair<LocalDate, List<CarTrip>>>,
    dayTotals: Map<LocalDate, Totals>,
    nowS: Long,
    labels: PlaceLabels,
) {
    // Fixed keys for the filters, history and footer items let LazyColumn keep their state across
    // list changes.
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
        // The history card follows the filters only while no date bound is set and there are day
        // totals.
        item(key = "history") {
            HistoryCard(days = dayTotals, nowS = nowS, modifier = Modifier.padding(bottom = 8.dp))
        }
    }

    // Each day gets a header keyed "day/<date>", pinned while that day's trips scroll past.
    byDay.forEach { (day, dayTrips) ->
        stickyHeader(key = "day/$day") {
            // Without a known day total, the trips shown for that day are summed.
            DayHeader(
                day = day,
                totals = dayTotals[day] ?: Stats.total(dayTrips.map { it.trip }),
                nowS = nowS,
            )
        }
        // The key is the imei plus the trip's startSeq. It must be unique across the whole list,
        // because LazyColumn rejects duplicate keys.
        items(
            count = dayTrips.size,
            key = { "${dayTrips[it].imei}/${dayTrips[it].trip.startSeq}" },
        ) { i ->
            carTripRow(dayTrips, byImei, labels, onOpen, several, shown, i)
        }
    }

    // The footer is always the last item, after every day group.
    tripsListFooter(failed, loading, more, list, query, onRetry, scope)

}

// One trip of a day; its car line only while trips of several cars are listed.
@Composable
private fun carTripRow(
    dayTrips: List<CarTrip>,
    byImei: Map<String, Device>,
    labels: PlaceLabels,
    onOpen: (CarTrip) -> Unit,
    several: Boolean,
    shown: String?,
    i: Int,
) {
    val carTrip = dayTrips[i]
    // The car is passed only when several cars have trips and none is selected alone. Otherwise
    // TripCard gets null and draws no car line.
    TripCard(carTrip, byImei[carTrip.imei].takeIf { several && shown == null }, labels, onOpen, Modifier.padding(bottom = 8.dp))
}

// Asks for the next page of the scoped cars whenever the list is at its end.
private class TripsScreenMoreCollector(
    private val scoped: List<String>,
    private val onMore: (List<String>) -> Unit,
) : FlowCollector<Pair<Boolean, Map<String, TripFeed>>> {
    /**
     * Only the at-end flag decides the call; the feeds part of the pair only makes a new emission
     * possible. Each emission made while at the end calls onMore with the whole scope.
     */
    override suspend fun emit(value: Pair<Boolean, Map<String, TripFeed>>) {
        if (value.first) onMore(scoped)
    }
}

// Footer item of the trips list: a failure message with retry, a loading spinner,
// an empty state, or a note that there are no older trips, depending on the flags passed in.
private fun LazyListScope.tripsListFooter(
    failed: Boolean,
    loading: Boolean,
    more: Boolean,
    tripsList: List<CarTrip>,
    query: TripQuery,
    onRetry: (List<String>) -> Unit,
    scope: List<String>
) {
    // The footer is composed whatever the list holds, so an empty list still has a place for its
    // message.
    item(key = "end") {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // A failure wins over everything else. The spinner shows whenever the scope is still
            // loading or has more pages to fetch.
            when {
                failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.trips_failed),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    TextButton(onClick = { onRetry(scope) }) { Text(stringResource(R.string.retry)) }
                }
                // Once nothing is loading and no pages remain, an empty list gets the empty state
                // and a non-empty one gets the no-older-trips note.
                !loading && !more -> if (tripsList.isEmpty()) EmptyState(
                    icon = if (query.mine) Icons.Outlined.PersonOff else Icons.Outlined.Route,
                    title = stringResource(
                        when {
                            // The "with me" message takes precedence over the date-bound message
                            // when both apply.
                            query.mine -> R.string.no_trips_with_me
                            query.before != null -> R.string.no_trips_before
                            else -> R.string.no_trips
                        }
                    ),
                    body = stringResource(if (query.mine) R.string.no_trips_with_me_body else R.string.no_trips_body)
                ) else Text(
                    stringResource(R.string.no_older_trips),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
            }
        }
    }
}

@Composable
private fun StatRow(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both slots get weight(1f), so the two stats split the row into equal halves.
        left(Modifier.weight(1f))
        right(Modifier.weight(1f))
    }
}
