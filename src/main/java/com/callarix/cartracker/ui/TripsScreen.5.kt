package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Device
import com.callarix.cartracker.R
import com.callarix.cartracker.Trip

/** Switches the period range and collapses the older group. */
private fun historyCardPeriodSelected(
    p: Period,
    periodDelegate: MutableState<Period>,
    allDelegate: MutableState<Boolean>,
) {
    periodDelegate.value = p
    // Collapse on every period change, so a new range always opens with its older group hidden.
    allDelegate.value = false
}

/** The label for the show-all/show-less toggle, always carrying the count of earlier items. */
@Composable
private fun RowScope.historyCardShowToggleText(earlier: List<Any?>, allDelegate: MutableState<Boolean>) {
    // The count of earlier items is passed to both strings, so it stays visible whether the group
    // is expanded or collapsed.
    Text(
        stringResource(
            if (allDelegate.value) R.string.show_less else R.string.show_all,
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
    // One duration feeds both the shown duration and the average speed, so the two always agree.
    val duration = trip.endTime - trip.startTime
    // Pressed feedback comes from a real click on the card.
    Card(
        onClick = { onOpen(carTrip) },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // The end inset is half the start inset because the stats row adds its own 8.dp, giving 8
        // + 8 = 16.dp to match the start.
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 14.dp)) {
            // With no car there is no placeholder line, and the trip ends move to the top.
            if (car != null) CarLine(car, Modifier.padding(bottom = 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The ends take all width the chevron leaves, which keeps the chevron pinned to
                // the end.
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
                // Held to one line, so if it doesn't fit, the occupants wrap below it rather than
                // the stats splitting.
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
