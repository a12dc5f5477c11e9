package com.callarix.cartracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Fix
import kotlin.math.ceil

/**
 * The speed chart: km/h over time, with the peak marked and the clock times along
 * the bottom. A gap of more than a minute between fixes breaks the line.
 */
@Composable
private fun SpeedChart(track: List<Fix>, modifier: Modifier) {
    // maxOf, maxBy and first all throw on an empty list, so nothing is drawn without fixes.
    if (track.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val grid = MaterialTheme.colorScheme.outlineVariant
    val speedLine = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
    ) {
        val fixes = track
        val peak = fixes.maxOf { it.speedD } / 10.0
        // Rounds the peak up to the next multiple of 50 km/h, with 50 as the floor. For example, a
        // peak of 87.3 gives 100, exactly 100 stays 100, and 0 gives 50.
        val yMax = (ceil(peak / 50.0) * 50).coerceAtLeast(50.0)
        val t0 = fixes.first().time
        val t1 = fixes.last().time
        // Keeps the divisor at least 1 when there is a single fix or all times are equal. Every
        // point then lands on the left gutter.
        val span = (t1 - t0).coerceAtLeast(1).toFloat()

        Canvas(Modifier.fillMaxSize()) {
            val axisW = 40.dp.toPx()       // left gutter kept clear for the labels
            val bottomY = size.height - 18.dp.toPx() // room for the clock ticks
            val topY = 8.dp.toPx()

            fun xOf(t: Long): Float = axisW + (t - t0) / span * (size.width - axisW)
            fun yOf(kmh: Double): Float =
                (bottomY - (kmh / yMax) * (bottomY - topY)).toFloat()

            // Horizontal gridlines + speed scale
            var g = 0.0
            // Inclusive, so the top gridline at yMax is drawn. Because yMax is a multiple of 50,
            // the labels run 0, 50, …, yMax.
            while (g <= yMax) {
                val y = yOf(g)
                drawLine(grid, Offset(axisW, y), Offset(size.width, y), strokeWidth = 1f)
                val labelY = y - 7.dp.toPx()
                drawText(measurer, g.toInt().toString(), topLeft = Offset(0f, labelY), style = labelStyle.copy(color = ink))
                g += 50
            }

            // The speed line
            val path = Path()
            fixes.forEachIndexed { i, f ->
                val x = xOf(f.time); val y = yOf(f.speedD / 10.0)
                // A gap of more than a minute starts a new segment instead of
                // bridging the missing stretch with a straight line.
                if (i == 0 || f.time - fixes[i - 1].time > 60L) {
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
            val top = fixes.maxBy { it.speedD }
            // maxBy takes the first fix with the highest speed, the same value as peak.
            val tp = Offset(xOf(top.time), yOf(top.speedD / 10.0))
            drawCircle(speedLine, 4.dp.toPx(), tp)
            val txt = measurer.measure(Format.speed(peak), style = labelStyle.copy(color = ink))
            // Centres the label over the dot, then clamps it between the gutter and the right edge
            // and keeps it from going above the canvas.
            drawText(txt, topLeft = Offset((tp.x - txt.size.width / 2).coerceIn(axisW, size.width - txt.size.width), (tp.y - txt.size.height - 4.dp.toPx()).coerceAtLeast(0f)))

            // Clock ticks along the bottom
            val startTxt = measurer.measure(Format.clock(t0), style = labelStyle.copy(color = ink))
            drawText(startTxt, topLeft = Offset(axisW, bottomY + 4.dp.toPx()))
            val endTxt = measurer.measure(Format.clock(fixes.last().time), style = labelStyle.copy(color = ink))
            drawText(endTxt, topLeft = Offset(size.width - endTxt.size.width, bottomY + 4.dp.toPx()))
        }
    }
}
