package com.callarix.cartracker.ui

import android.content.res.Resources
import com.callarix.cartracker.Presence
import com.callarix.cartracker.R

/**
 * Expectation-based presence. [last] is the time of the last report and [due] the time the next one
 * is expected. The grace is a fraction of the interval between them, at least two minutes.
 */
fun presenceAt(p: Presence?, nowS: Long): PresenceState {
    // No last report, or a due time not after it, gives no interval to judge against.
    if (p == null || p.last == 0L || p.due <= p.last) return PresenceState.UNKNOWN
    val interval = p.due - p.last
    // Grace is a tenth of the interval but never under 120 s: a 600 s interval gets 120 s, a 3600
    // s interval gets 360 s.
    val grace = maxOf(120L, interval / 10)
    return when {
        nowS <= p.due + grace -> PresenceState.ONLINE
        // Late lasts until a second full interval past the last report has gone by, plus the same
        // grace. For last=0, due=3600, grace=360, that is until 7560.
        nowS <= p.last + 2 * interval + grace -> PresenceState.LATE
        else -> PresenceState.MISSING
    }
}

fun presenceLabel(res: Resources, state: PresenceState): String = when (state) {
    PresenceState.ONLINE -> res.getString(R.string.p_online)
    PresenceState.LATE -> res.getString(R.string.p_late)
    PresenceState.MISSING -> res.getString(R.string.p_missing)
    PresenceState.UNKNOWN -> ""
}

/** One line saying when the car is next expected, or how long it has been quiet. */
fun presenceText(res: Resources, p: Presence?, nowS: Long): String =
    when (presenceAt(p, nowS)) {
        // Only UNKNOWN can come from a null p, so p is non-null in the other three branches.
        PresenceState.ONLINE -> res.getString(R.string.checked_in, Format.ago(res, p!!.last, nowS), Format.clock(p.due))
        PresenceState.LATE -> res.getString(R.string.late_expected, Format.clock(p!!.due))
        PresenceState.MISSING -> res.getString(R.string.not_heard_since, Format.day(res, p!!.last, nowS).lowercase(), Format.clock(p.last))
        PresenceState.UNKNOWN -> ""
    }

/**
 * Whether a config change has taken effect, comparing the desired config epoch with the one the car
 * runs. A non-zero [ackResult] means the car said no.
 */
fun configState(desired: Long, running: Long, ackResult: Int): ConfigState = when {
    // A non-zero ack counts only while the car is behind. Once running reaches desired, the state
    // is APPLIED or AHEAD whatever ackResult says.
    ackResult != 0 && desired > running -> ConfigState.REJECTED
    desired > running -> ConfigState.PENDING
    running > desired -> ConfigState.AHEAD
    else -> ConfigState.APPLIED
}

/** The one line shown of a firmware update. Empty when there is nothing to say. */
fun fotaText(res: Resources, state: Int, ver: String): String = when (state) {
    1 -> res.getString(R.string.fota_installing, ver)
    2 -> res.getString(R.string.fota_installed, ver)
    3 -> res.getString(R.string.fota_failed, ver)
    4 -> res.getString(R.string.fota_postponed, ver)
    5 -> res.getString(R.string.fota_rolled_back, ver)
    else -> ""
}
