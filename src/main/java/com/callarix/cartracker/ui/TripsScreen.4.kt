package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.R

// The history card's content: the period selector, the totals row and the per-period bars.
// Members used here but declared elsewhere in this file:
//   private fun onPeriodSelected(period: Period, periodState: MutableState<Period>, allState: MutableState<Boolean>)
//   @Composable private fun RowScope.historyCardButtonContent(earlier: List<PeriodTotals>, allState: MutableState<Boolean>)
@Composable
private fun ColumnScope.HistoryCard(
    history: List<PeriodTotals>,
    allState: MutableState<Boolean>,
    periodState: MutableState<Period>,
) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // Any period other than WEEK gets the months label.
        Period.entries.forEachIndexed { i, p ->
            SegmentedButton(
                selected = periodState.value == p,
                onClick = { onPeriodSelected(p, periodState, allState) },
                shape = SegmentedButtonDefaults.itemShape(i, Period.entries.size),
                label = { Text(stringResource(if (p == Period.WEEK) R.string.weeks else R.string.months)) },
            )
        }
    }
    // history must not be empty, since first() throws on an empty list; its first entry is the
    // current period and the rest are earlier ones.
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
        // The scale includes the current period, so every bar stays within 0..1. The floor of 1.0
        // avoids dividing by zero when all distances are 0, leaving every bar empty. For example,
        // a maximum of 12000 m and a period of 6000 m gives a half-filled bar.
        val maxDist = history.maxOf { it.totals.distanceM }.coerceAtLeast(1.0)
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        // Collapsed, at most five earlier periods are listed.
        val shown = if (allState.value) earlier else earlier.take(5)
        for (p in shown) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        p.label,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // A period with zero trips shows the no-driving text instead of a zero
                    // duration and distance.
                    Text(
                        if (p.totals.trips == 0) stringResource(R.string.no_driving)
                        else "${Format.duration(p.totals.drivingS)} · ${Format.distance(p.totals.distanceM)}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { (p.totals.distanceM / maxDist).toFloat() },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    drawStopIndicator = {},
                )
            }
        }
        // The toggle appears only when something is actually hidden, so exactly five earlier
        // periods show no button.
        if (earlier.size > 5) {
            TextButton({ allState.value = !allState.value }, modifier = Modifier.padding(top = 4.dp)) {
                historyCardButtonContent(earlier, allState)
            }
        }
    }
}
