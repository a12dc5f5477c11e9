package com.callarix.cartracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Fix

@Composable
private fun StatRow(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row into halves.
        left(Modifier.weight(1f))
        right(Modifier.weight(1f))
    }
}

/** Speed over time for the route. */
@Composable
private fun SpeedChart(track: List<Fix>, modifier: Modifier) {
    // Sorting by time keeps the path moving left to right even if the track arrives out of order.
    val fixes = remember(track) { track.sortedBy { it.time } }
    // A line needs two points; fewer draw nothing.
    if (fixes.size < 2) return

    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall
    val measurer = rememberTextMeasurer()

    val t0 = fixes.first().time
    // Clamped to 1 so fixes sharing one timestamp don't divide by zero; they all plot at x = 0.
    val span = (fixes.last().time - t0).coerceAtLeast(1L).toFloat()
    // Uses the same divide-by-10 scaling as the plotted points, so the marker sits on the curve's
    // top.
    val peak = (fixes.maxOf { it.speedD } / 10.0)
    // Pads the peak by 15%, never below 40, then rounds up to a multiple of 50, e.g. peak 87 gives
    // 100.05, so 150; peak 30 gives 46, so 50.
    val yMax = (kotlin.math.max(peak, 40.0) * 1.15 / 50.0).let { kotlin.math.ceil(it) * 50.0 }

    val drawChart: DrawScope.() -> Unit = remember(t0, span, yMax, grid, measurer, labelStyle, ink, fixes, line, peak) {
        {
            val wPx = size.width
            val hPx = size.height
            val left = 0f

            // Speed grid lines (0, mid, max).
            repeat(3) { i ->
                val y = hPx * (1f - i / 2f)
                drawLine(grid, Offset(left, y), Offset(wPx, y), strokeWidth = 1f)
                val v = yMax * i / 2.0
                val r = measurer.measure(if (v == v.toInt().toDouble()) "${v.toInt()}" else "%.0f".format(v), labelStyle)
                drawText(r, ink, Offset(2f, y - r.size.height - 2f))
            }

            val line2 = Path()
            fixes.forEachIndexed { i, f ->
                val x = left + (f.time - t0) / span * wPx
                val y = hPx * (1f - (f.speedD / 10.0 / yMax).toFloat())
                if (i == 0) line2.moveTo(x, y) else line2.lineTo(x, y)
            }
            drawPath(line2, line, style = Stroke(width = 2.5f, cap = StrokeCap.Round))

            // Peak marker.
            val peakY = hPx * (1f - (peak / yMax).toFloat())
            val peakR = measurer.measure("max ${peak.toLong()}", labelStyle.copy(color = line))
            // Right-aligned just above the peak height.
            drawText(peakR, line, Offset(wPx - peakR.size.width - 4f, peakY - peakR.size.height - 2f))
        }
    }

    Canvas(modifier, onDraw = drawChart)
}
