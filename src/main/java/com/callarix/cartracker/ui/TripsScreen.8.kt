package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Device
import com.callarix.cartracker.Fix
import com.callarix.cartracker.R
import com.callarix.cartracker.Trip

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
    // Taken from the trip's own times rather than the track, so distance and duration can show
    // before the track loads.
    val duration = trip.endTime - trip.startTime
    // Stats need at least two fixes, so a track of zero or one fix leaves stats null and lands in
    // the loading/error branch below. They are recomputed only when trip or track changes, not on
    // every recomposition.
    val stats = remember(trip, track) { if (track.size > 1) TripStatsCalc.of(trip, track) else null }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // weight(1f) gives the map whatever height is left after the details column below it is
        // measured.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The last fix is passed separately and is null when the track is empty.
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
            // Zero start and end latitudes are treated as no recorded ends, so TripEnds is
            // skipped. One non-zero latitude is enough to show it.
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
                // Top speed comes from the trip record, while the moving average comes from the
                // track. Both wait for the track so the rows appear together.
                StatRow(
                    { Stat(stringResource(R.string.top_speed), Format.speed(trip.maxSpeedKmh), it, Icons.Outlined.Bolt) },
                    { Stat(stringResource(R.string.moving_average), Format.speed(stats.movingAvgKmh), it, Icons.Outlined.Speed) },
                )
                StatRow(
                    {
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
