/*
 * Turns epoch seconds, metres, durations, speeds, sizes and signal readings into display text,
 * using Android string resources and the default locale. The relative texts take the current time
 * as nowS instead of reading the clock, and calendar dates are resolved in the system zone unless
 * a zone is passed.
 */
package com.callarix.cartracker.ui

import android.content.res.Resources

import com.callarix.cartracker.R

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

import kotlin.math.roundToInt

/** Testi e numeri leggibili per l'interfaccia. */
object Format {

    // Creati a ogni uso, così seguono la lingua corrente.
    private fun time(): DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    private fun dayMonth(): DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())

    fun ago(res: Resources, epochS: Long, nowS: Long): String {
        // Zero or a negative time means no time was recorded.
        if (epochS <= 0) return res.getString(R.string.never)
        // A time in the future is clamped to 0, so it shows as just now.
        val d = (nowS - epochS).coerceAtLeast(0)
        return when {
            d < 60     -> res.getString(R.string.just_now)
            d < 3600   -> res.getString(R.string.minutes_ago, (d / 60).toInt())
            d < 86400  -> res.getString(R.string.hours_ago, (d / 3600).toInt())
            // This counts elapsed seconds, not calendar days: 90000 s shows as yesterday, and
            // 180000 s shows as 2 days.
            d < 172800 -> res.getString(R.string.yesterday_ago)
            else       -> res.getString(R.string.days_ago, (d / 86400).toInt())
        }
    }

    fun clock(epochS: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        time().format(Instant.ofEpochSecond(epochS).atZone(zone))

    fun day(res: Resources, epochS: Long, nowS: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = Instant.ofEpochSecond(epochS).atZone(zone).toLocalDate()
        val today = Instant.ofEpochSecond(nowS).atZone(zone).toLocalDate()
        // Unlike ago, this compares calendar dates in the zone, so 23:50 yesterday and 00:10 today
        // are a day apart.
        return when (d) {
            today         -> res.getString(R.string.today)
            today.minusDays(1) -> res.getString(R.string.yesterday)
            else          -> dayMonth().format(d)
        }
    }

    /** Giorno locale di un istante. */
    fun localDay(epochS: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochSecond(epochS).atZone(zone).toLocalDate()

    /** Un giorno in formato yyyy-MM-dd come testo da mostrare; se non si legge, resta com'è. */
    fun usageDay(res: Resources, day: String, nowS: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = try {
            LocalDate.parse(day)
        } catch (_: DateTimeParseException) {
            return day
        }
        val today = Instant.ofEpochSecond(nowS).atZone(zone).toLocalDate()
        // The parsed day has no zone, so only today's date depends on the zone.
        return when (d) {
            today              -> res.getString(R.string.today)
            today.minusDays(1) -> res.getString(R.string.yesterday)
            else               -> dayMonth().format(d)
        }
    }

    /**
     * A value just under 1 km can still round to "1000 m", as 999.6 m does; 12345 m gives "12.3
     * km", with the decimal mark set by the locale.
     */
    fun distance(m: Double): String = when {
        m < 1000   -> "${m.roundToInt()} m"
        m < 100000 -> String.format(Locale.getDefault(), "%.1f km", m / 1000)
        else       -> "${(m / 1000).roundToInt()} km"
    }

    fun duration(s: Long): String {
        if (s < 60) return "$s s"
        // This rounds to the nearest minute: 89 s gives 1 min, and 90 s gives 2 min.
        val min = (s + 30) / 60
        if (min < 60) return "$min min"
        // For example, 3690 s becomes 62 min and shows as "1 h 02 min".
        return String.format(Locale.getDefault(), "%d h %02d min", min / 60, min % 60)
    }

    fun speed(kmh: Double): String = "${kmh.roundToInt()} km/h"

    /** Velocità media in km/h da una distanza in metri e una durata in secondi. */
    fun averageKmh(distanceM: Double, durationS: Long): Double =
        if (durationS <= 0) 0.0 else distanceM / durationS * 3.6

    /**
     * The input is in KB; 1536 shows as "1.5 MB".
     */
    fun kb(kb: Int): String =
        if (kb < 1024) "$kb KB" else String.format(Locale.getDefault(), "%.1f MB", kb / 1024.0)

    fun signal(res: Resources, rsrpDbm: Int): String = when {
        // A reading of 0 means no signal; the lower bands are inclusive, so -105 counts as good
        // and -116 counts as weak.
        rsrpDbm == 0     -> res.getString(R.string.signal_none)
        rsrpDbm >= -90   -> res.getString(R.string.signal_excellent)
        rsrpDbm >= -105  -> res.getString(R.string.signal_good)
        rsrpDbm >= -115  -> res.getString(R.string.signal_fair)
        else             -> res.getString(R.string.signal_weak)
    }
}
