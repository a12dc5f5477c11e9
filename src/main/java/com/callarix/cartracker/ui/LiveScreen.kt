/*
 * Draws the live view: a full-screen fleet map with a pager of car cards laid over its bottom
 * edge. The pager's measured height is fed back to the map as a bottom inset, so markers stay
 * clear of the cards. Taps and swipes report the chosen car through `onSelect`, while the map's
 * framing is held here as `mode` and the `focus` serial. Each card reduces a device's status,
 * presence and last fix to one state code with `displayState`. That code picks the headline,
 * whether a place name shows, the speed wording and the time line.
 */
package com.callarix.cartracker.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.LocalParking
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.ZoomOutMap
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Car
import com.callarix.cartracker.Device
import com.callarix.cartracker.Fix
import com.callarix.cartracker.Presence
import com.callarix.cartracker.R
import com.callarix.cartracker.Status

private const val FRESH_FIX_S = 180L   // a fix at most this many seconds old counts as current
private const val MOVING_DKMH = 50     // 5 km/h, in tenths of km/h

/**
 * Turns a state code into the headline text and icon. Only 1 (driving) and 2 (stopping) have their
 * own labels; 0 and any other code, known or not, read as parked.
 */
fun motionLabel(res: Resources, state: Int): MotionLabel = when (state) {
    1 -> MotionLabel(res.getString(R.string.driving_state), Icons.Outlined.DirectionsCar)
    2 -> MotionLabel(res.getString(R.string.stopping), Icons.Outlined.PauseCircle)
    else -> MotionLabel(res.getString(R.string.parked), Icons.Outlined.LocalParking)
}

/**
 * The state to display for a car. Trust, in order:
 *  1. the reported [Status.state], unless it is 0 or the tracker is missing;
 *  2. the last fix alone: if it is current and moving, the car is driving;
 *  3. otherwise "parked" (0).
 */
fun displayState(status: Status?, presence: Presence?, fix: Fix?, nowS: Long): Int {
    // A state of 0 is taken as no information and falls through to the fix. A tracker judged
    // missing is not trusted for its state, so its last report cannot keep the car showing as
    // driving.
    if (status != null && status.state != 0 && presenceAt(presence, nowS) != PresenceState.MISSING) {
        return status.state
    }
    if (fix == null) return 0
    val age = nowS - fix.time
    // The range starts at 0, so a fix stamped after `nowS` is not current. With nowS 1000, time
    // 900 and speedD 62, age is 100 and speed is 6.2 km/h, giving 1. Time 700 gives age 300, so 0;
    // time 1010 gives age -10, also 0.
    return if (age in 0..FRESH_FIX_S && fix.speedD >= MOVING_DKMH) 1 else 0
}

/**
 * Holds the map framing and card height as remembered state, builds markers from the devices, and
 * stacks the map, the framing toggle and the pager in one Box. It selects nothing by itself:
 * `selected` comes from the caller, and every selection goes out through `onSelect`.
 */
@Composable
fun LiveScreen(
    cars: List<Device>,
    selected: String?,
    nowS: Long,
    onSelect: (imei: String) -> Unit,
    onNavigate: (Fix) -> Unit,
    modifier: Modifier = Modifier,
    labels: PlaceLabels = PlaceLabels(),
) {
    val res = LocalContext.current.resources
    // Height of the overlaid car card; the map keeps its content above it.
    var cardHeight by remember { mutableStateOf(0.dp) }
    // Used only to turn the pager's measured pixel height into dp for `cardHeight`.
    val density = LocalDensity.current
    // One map, two framings: follow the selected car, or fit the whole fleet.
    // The toggle appears when there is more than one car or the map is not following.
    var mode by remember { mutableStateOf(MapMode.FOLLOW) }
    var focus by remember { mutableIntStateOf(0) }
    // Both gestures that change the car go back to following it; a map touch
    // also bumps the focus serial so the map recentres even on the same car.
    val swipe = { imei: String ->
        mode = MapMode.FOLLOW
        onSelect(imei)
    }
    val touch = { imei: String ->
        mode = MapMode.FOLLOW
        focus += 1
        onSelect(imei)
    }
    // Only devices with a latest fix get a marker, so `markers` can be shorter than `cars`. A
    // device without car details is drawn with a default `Car()`.
    val markers = cars.mapNotNull { d ->
        d.latest?.let { fix -> MapCar(d.imei, fix, d.car ?: Car(), d.title(res)) }
    }
    // Later children draw over earlier ones, so the button and pager sit on top of the map.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The inset adds a 24 dp margin above the measured cards. Any user pan or zoom switches to
        // FREE, which keeps the toggle visible even with one car.
        FleetMap(
            cars = markers,
            selected = selected,
            onSelect = touch,
            modifier = Modifier.fillMaxSize(),
            bottomInset = cardHeight + 24.dp,
            saveKey = "live",
            mode = mode,
            focus = focus,
            onUserMove = { mode = MapMode.FREE },
        )
        // An empty list is shown as loading: a progress bar and no pager, so `cardHeight` is not
        // updated.
        if (cars.isEmpty()) {
            LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        } else {
            // With one car in FOLLOW the button is hidden. After the user drags the map, the mode
            // becomes FREE and the button appears so they can return to the car.
            if (markers.size > 1 || mode != MapMode.FOLLOW) {
                // From FOLLOW this goes to OVERVIEW. From OVERVIEW or FREE it returns to FOLLOW
                // and bumps `focus`, so the map recentres on the same selected car.
                SmallFloatingActionButton(
                    onClick = {
                        if (mode == MapMode.FOLLOW) mode = MapMode.OVERVIEW
                        else { mode = MapMode.FOLLOW; focus++ }
                    },
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    // The icon and its description name the action the click will take, not the
                    // current mode.
                    Icon(
                        if (mode != MapMode.FOLLOW) Icons.Outlined.CenterFocusStrong
                        else Icons.Outlined.ZoomOutMap,
                        if (mode != MapMode.FOLLOW) stringResource(R.string.back_to_car)
                        else stringResource(R.string.show_all_cars),
                    )
                }
            }
            // The pager lists every device, including those without a fix. A swipe selects without
            // bumping `focus`, while tapping a card goes through `touch` like a marker tap. Each
            // size change re-measures the height and updates the map inset.
            CarPager(
                cars = cars,
                selected = selected,
                onSelect = swipe,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 6.dp)
                    .onSizeChanged { cardHeight = with(density) { it.height.toDp() } },
                peek = 12.dp,
            ) { d ->
                LiveCard(d, nowS, labels, onNavigate) { touch(d.imei) }
            }
        }
    }
}

/**
 * Fills one card: a title, state headline, optional place and a time line, then speed, accuracy
 * and power stats, then a presence line with a navigate button. Everything is drawn from
 * `displayState`'s result, so the headline, speed and time wording always agree.
 */
@Composable
private fun LiveCard(
    d: Device,
    nowS: Long,
    labels: PlaceLabels,
    onNavigate: (Fix) -> Unit,
    onTouch: () -> Unit,
) {
    val res = LocalContext.current.resources
    ElevatedCard(
        onClick = onTouch,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.elevatedCardElevation(6.dp),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            val status = d.status
            // Gates both the power stat and the signal reading in the report line.
            val canStatus = d.can("status")
            val fix = d.latest
            val state = displayState(status, d.presence, fix, nowS)
            val motion = motionLabel(res, state)
            val car = d.car ?: Car()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The plate is added only when a model is set, and empty parts are dropped.
                    // ["X", "AB123"] gives "X · AB123", and without a model just the title is left.
                    Text(text = listOfNotNull(d.title(res), car.plate.takeIf { car.model.isNotEmpty() })
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                        style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(text = motion.text,
                        style = MaterialTheme.typography.headlineSmall)
                    // The place name is shown only while the car is not driving.
                    val place = if (fix != null && state != 1) labels.of(fix.latE6, fix.lonE6) else null
                    if (place != null && fix != null) {
                        // A label that matches one of the user's own places gets the Place icon
                        // and primary colour. Any other label uses LocationOn and neutral colours.
                        val mine = labels.isPlace(fix.latE6, fix.lonE6)
                        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (mine) Icons.Outlined.Place else Icons.Outlined.LocationOn,
                                null, Modifier.size(18.dp),
                                tint = if (mine) MaterialTheme.colorScheme.primary
                                       else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(place, style = MaterialTheme.typography.titleMedium,
                                color = if (mine) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurface,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Driving shows how long ago the fix was. Otherwise it shows the fix's day,
                    // lowercased, and its clock time as the parked-since moment.
                    Text(text = when {
                        fix == null -> stringResource(R.string.no_position_yet)
                        state == 1 -> stringResource(R.string.position_ago, Format.ago(res, fix.time, nowS))
                        else -> stringResource(R.string.parked_since,
                            Format.day(res, fix.time, nowS).lowercase(), Format.clock(fix.time))
                    }, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The picture is drawn only when the car's details are set.
                if (car.isSet) CarPicture(car.model, car.color,
                    Modifier.padding(start = 12.dp).width(84.dp))
            }
            Spacer(Modifier.height(16.dp))

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // `speedD` is in tenths of km/h, so 62 shows as 6.2. A live speed is shown only
                // while driving; a parked car reads as stopped even if its last fix had speed.
                val speedStr = when {
                    fix == null -> "–"
                    state == 1 -> Format.speed(fix.speedD / 10.0)
                    else -> stringResource(R.string.speed_stopped)
                }
                Stat(stringResource(R.string.speed), speedStr, Modifier.weight(1f),
                    Icons.Outlined.Speed)
                Stat(stringResource(R.string.accuracy), fix?.let { "±${it.accuracyM} m" } ?: "–",
                    Modifier.weight(1f), Icons.Outlined.GpsFixed)
                if (canStatus) {
                    // External power wins over the battery reading. A `bat_pct` of 73 shows "73%",
                    // while 0 or less shows only the plain battery label.
                    val powerStr = when {
                        status == null -> "–"
                        status.ext_pwr -> stringResource(R.string.car)
                        status.bat_pct > 0 -> stringResource(R.string.battery_pct, "${status.bat_pct}%")
                        else -> stringResource(R.string.battery)
                    }
                    Stat(stringResource(R.string.power), powerStr, Modifier.weight(1f),
                        if (status?.ext_pwr == true) Icons.Outlined.Power else Icons.Outlined.BatteryStd)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val presence = presenceAt(d.presence, nowS)
                // With no status at all, only the no-report text is shown. For UNKNOWN presence,
                // the line falls back to the last report's age, plus signal strength when the
                // device allows status. Every other presence state gets `presenceText`.
                val text = when {
                    status == null -> stringResource(R.string.no_status_report)
                    presence == PresenceState.UNKNOWN && canStatus ->
                        stringResource(R.string.last_report_signal, Format.ago(res, status.ts, nowS), Format.signal(res, status.rsrp))
                    presence == PresenceState.UNKNOWN ->
                        stringResource(R.string.last_report) + " " + Format.ago(res, status.ts, nowS)
                    else -> presenceText(res, d.presence, nowS)
                }
                // A LATE or MISSING tracker turns the line to the error colour, whichever text was
                // chosen.
                val bad = presence == PresenceState.LATE || presence == PresenceState.MISSING
                Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                    color = if (bad) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                // Navigation needs a fix to aim at, so the button is left out until one exists.
                if (fix != null) {
                    FilledTonalButton(onClick = { onNavigate(fix) }, content = {
                        Icon(Icons.Outlined.Navigation, null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.navigate))
                    })
                }
            }
        }
    }
}
