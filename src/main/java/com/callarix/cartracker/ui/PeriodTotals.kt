package com.callarix.cartracker.ui

import java.time.LocalDate

/** Totali di un periodo che inizia a [start]. */
data class PeriodTotals(val start: LocalDate, val label: String, val totals: Totals)
