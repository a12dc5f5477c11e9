/*
 * Aggregates trips into totals per local day and per week or month. byDay groups trips by the
 * local day they start on. history folds those days into buckets keyed by the period's first day,
 * then walks every period from the oldest bucket up to the current one. Missing periods are filled
 * with empty Totals, and each period is labelled relative to the current period.
 */
package com.callarix.cartracker.ui

import android.content.res.Resources
import com.callarix.cartracker.R
import com.callarix.cartracker.Trip
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object Stats {
    /**
     * Folds from an empty Totals using its plus operator, so an empty list gives empty Totals.
     */
    fun total(trips: List<Trip>): Totals = trips.fold(Totals()) { acc, t -> acc + t }

    /** The Monday or the first of the month that [d] falls in. */
    private fun periodStart(d: LocalDate, p: Period): LocalDate = when (p) {
        Period.WEEK -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        Period.MONTH -> d.withDayOfMonth(1)
    }

    private fun next(d: LocalDate, p: Period): LocalDate = when (p) {
        Period.WEEK -> d.plusWeeks(1)
        Period.MONTH -> d.plusMonths(1)
    }

    /**
     * Both formatters are rebuilt on every call, so they use whatever default locale is set at
     * that moment.
     */
    private fun monthYear() = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
    private fun dayMonth() = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())

    private fun label(res: Resources, start: LocalDate, current: LocalDate, p: Period): String =
        when (p) {
            Period.WEEK -> when (start) {
                current -> res.getString(R.string.this_week)
                current.minusWeeks(1) -> res.getString(R.string.last_week)
                else -> "${dayMonth().format(start)} – ${dayMonth().format(start.plusDays(6))}"
            }
            Period.MONTH -> when (start) {
                current -> res.getString(R.string.this_month)
                current.minusMonths(1) -> res.getString(R.string.last_month)
                else -> monthYear().format(start).replaceFirstChar { it.titlecase(Locale.getDefault()) }
            }
        }

    fun byDay(trips: List<Trip>, zone: ZoneId = ZoneId.systemDefault()): Map<LocalDate, Totals> =
        trips.groupBy { Format.localDay(it.startTime, zone) }.mapValues { total(it.value) }

    /** Newest period first, with no gap: a quiet week shows as a week of nothing. */
    fun history(res: Resources, trips: List<Trip>, p: Period, nowS: Long, zone: ZoneId = ZoneId.systemDefault()): List<PeriodTotals> =
        history(res, byDay(trips, zone), p, nowS, zone)

    fun history(res: Resources, days: Map<LocalDate, Totals>, p: Period, nowS: Long, zone: ZoneId = ZoneId.systemDefault()): List<PeriodTotals> {
        // With no days the key set would be empty, and min() below would throw.
        if (days.isEmpty()) return emptyList()
        val current = periodStart(Format.localDay(nowS, zone), p)
        val byStart = HashMap<LocalDate, Totals>()
        for ((day, tot) in days) {
            val key = periodStart(day, p)
            byStart[key] = (byStart[key] ?: Totals()) + tot
        }
        val out = ArrayList<PeriodTotals>()
        // Example for MONTH: days only in March with now in May give May, April (empty) and March.
        // A bucket after the current period is never reached by the loop.
        var s = minOf(byStart.keys.min(), current)
        while (!s.isAfter(current)) {
            out.add(PeriodTotals(s, label(res, s, current, p), byStart[s] ?: Totals()))
            s = next(s, p)
        }
        return out.reversed()
    }
}
