package com.callarix.cartracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Trip

// Lays out the start and end of a trip: a dashed vertical rail with dot markers on the left,
// and the two trip end entries on the right.
@Composable
fun TripEnds(trip: Trip, labels: PlaceLabels, modifier: Modifier = Modifier) {
    val rail = MaterialTheme.colorScheme.outline
    val dot = MaterialTheme.colorScheme.primary
    // IntrinsicSize.Min gives the row the height of its tallest child, the entries column, so the
    // canvas's fillMaxHeight matches that text instead of expanding to the maximum height allowed.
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
            val top = Offset(size.width / 2f, 11.dp.toPx())
            val bottom = Offset(size.width / 2f, size.height - 11.dp.toPx())

            // The rail begins and ends 2dp beyond each marker's radius, leaving a gap around the
            // dots.
            val lineStart = top.copy(y = top.y + r + 2.dp.toPx())
            val lineEnd = bottom.copy(y = bottom.y - r - 2.dp.toPx())
            // Each dash is 0.1px long with a round cap, so it draws as a 2dp dot, with dots 4dp
            // apart.
            drawLine(
                color = rail,
                start = lineStart,
                end = lineEnd,
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f, 4.dp.toPx()))
            )

            // The start marker is an outline and the end marker is filled.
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
