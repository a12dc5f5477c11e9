package com.callarix.cartracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.callarix.cartracker.R
import java.time.LocalDate

// Driving history card: keeps the selected period and the "all" flag in saved state,
// builds the history list for the chosen period and shows it in a section card.
@Composable
private fun HistoryCard(days: Map<LocalDate, Totals>, nowS: Long, modifier: Modifier = Modifier) {
    val periodState = rememberSaveable { mutableStateOf(Period.MONTH) }
    var period by periodState
    val allState = rememberSaveable { mutableStateOf(false) }
    var showAll by allState
    val res = LocalContext.current.resources
    // Reactive to the selected period: recompute whenever it changes.
    val history = remember(days, period, nowS / 3600) {
        // Along with days and period, the key uses nowS / 3600, so a changing nowS rebuilds the
        // list only when it crosses a 3600 step: 3600 and 7199 both give key 1.
        Stats.history(res, days, period, nowS)
    }
    // With an empty history the whole card is skipped, header included.
    if (history.isEmpty()) return

    SectionCard(stringResource(R.string.driving), modifier, Icons.Outlined.Insights) {
    }
}
