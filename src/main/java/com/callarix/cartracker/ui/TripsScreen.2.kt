package com.callarix.cartracker.ui

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Device
import com.callarix.cartracker.R
import java.time.LocalDate

private fun toggleMine(onQuery: (TripQuery) -> Unit, query: TripQuery) = onQuery(query.copy(mine = !query.mine))
private fun clearMine(onQuery: (TripQuery) -> Unit, query: TripQuery) = onQuery(query.copy(mine = false))
private fun selectDeviceOnly(onOnly: (String) -> Unit, d: Device) = onOnly(d.imei)

@Composable private fun DeviceTitle(d: Device, res: Resources) {
    Text(title(d, res))
}

@Composable
private fun DayPicker(days: Set<LocalDate>, initial: LocalDate?,
                      nowS: Long, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    val today = Format.localDay(nowS)
    // With nothing preselected, the picker opens on the latest day in the set, or today if the set
    // is empty; years run from the earliest day's year to the current year.
    val state = androidx.compose.material3.rememberDatePickerState(
        initialSelectedDateMillis = initial?.utcMillis(),
        initialDisplayedDateMillis = (initial ?: days.maxOrNull() ?: today).utcMillis(),
        yearRange = IntRange(days.minOrNull()?.year ?: today.year, today.year),
        selectableDates = object : androidx.compose.material3.SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val d = java.time.Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                // Future days are never selectable; with an empty set, any day up to today is
                // allowed.
                return d <= today && (days.isEmpty() || d in days)
            }
            // Years after the current one are not offered.
            override fun isSelectableYear(year: Int): Boolean = year <= today.year
        })
    androidx.compose.material3.DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let {
                        // Read back in UTC to match how utcMillis encoded the day.
                        onPick(java.time.Instant.ofEpochMilli(it)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate())
                    }
                },
                enabled = state.selectedDateMillis != null
            ) { Text(stringResource(R.string.trip_search)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    ) { androidx.compose.material3.DatePicker(state = state, showModeToggle = false) }
}

/**
 * The picker counts dates as UTC midnight millis, so converting through UTC both ways gives back
 * the same LocalDate whatever the device time zone.
 */
private fun java.time.LocalDate.utcMillis(): Long =
    atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

@Composable private fun DayHeader(day: LocalDate, totals: Totals, nowS: Long) {
    val res = LocalContext.current.resources
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Noon keeps the epoch second inside the same local day even when a daylight-saving shift
        // moves midnight.
        Text(Format.day(res, day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond(), nowS),
            style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f))
        // Day's totals on the right
        Text(totals.summary(res), style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
