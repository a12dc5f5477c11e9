package com.callarix.cartracker

/**
 * What the scanner has seen, and what of that has reached the server. Pure data + folds,
 * persisted by [BeaconStore].
 */
data class BeaconLog(
    /** Per sighting-run: how long we kept seeing it with no gap over [GAP_S]. */
    val intervals: List<SeenInterval> = emptyList(),
    /** Latest state per tag, for the screen. Last-writer-wins. */
    val stats: Map<String, BeaconStats> = emptyMap(),
    /** addr → token this phone recognises. */
    val known: Map<String, String> = emptyMap(),
) {
    /**
     * Fold in one sighting. A run ends when the tag goes quiet for longer than [GAP_S].
     */
    fun seen(addr: String, t: Long, rssi: Int): BeaconLog {
        // A lastSeen of 0 means the tag has never been heard, so its first sighting records no
        // gap.
        val old = stats[addr] ?: BeaconStats()
        val gap = t - old.lastSeen
        val inRange = old.lastSeen > 0 && gap in 0..GAP_S
        // A repeat at the same second (gap 0) or an older timestamp adds no gap. For example,
        // lastSeen 1000 and t 1120 give gap 120, so gaps+1 and sumGapS+120. A t of 1400 (gap 400)
        // only moves lastSeen.
        val next = if (inRange && gap > 0) {
            old.copy(
                lastSeen = t, rssi = rssi, gaps = old.gaps + 1, lastGapS = gap,
                sumGapS = old.sumGapS + gap, maxGapS = maxOf(old.maxGapS, gap),
            )
        } else old.copy(lastSeen = maxOf(t, old.lastSeen), rssi = rssi)
        val prevIndex = intervals.indexOfLast { it.addr == addr }
        // This extends the tag's newest run only if t is 0 to GAP_S after its end. For example, a
        // run ending at 1000 becomes 1000..1250 at t 1250, while t 1400 or an older t opens a new
        // run.
        val list = if (prevIndex >= 0 && t - intervals[prevIndex].to in 0..GAP_S) {
            intervals.toMutableList().also { it[prevIndex] = it[prevIndex].copy(to = t) }
        } else intervals + SeenInterval(addr, t, t)
        // Beyond MAX_INTERVALS, the oldest runs are dropped, uploaded or not.
        return copy(intervals = list.takeLast(MAX_INTERVALS), stats = stats + (addr to next))
    }

    /**
     * Runs this device saw but the server hasn't been told about, for known tags only,
     * grouped by token.
     *
     * A run is ready once it has closed (quiet for longer than [GAP_S]) or has grown
     * [GROWN_S] past what was already uploaded. [all] sends every run with unsent time.
     */
    fun pending(now: Long, all: Boolean = false): Map<String, List<SeenInterval>> =
        intervals.filter { it.to > it.uploadedTo }
            .filter { all || now - it.to > GAP_S || it.to - maxOf(it.uploadedTo, it.from) >= GROWN_S }
            .filter { it.addr in known }
            .groupBy { known.getValue(it.addr) }

    /**
     * Advance each run's **synced** frontier to `max(old, to)` of the matching sent run.
     * Runs are matched by addr and `from`, since one tag can have more than one run.
     */
    fun uploaded(sent: List<SeenInterval>) = copy(
        intervals = intervals.map { iv ->
            sent.firstOrNull { it.addr == iv.addr && it.from == iv.from }
                ?.let { iv.copy(uploadedTo = maxOf(iv.uploadedTo, it.to)) } ?: iv
        },
    )

    /**
     * Drop runs that have closed and are fully uploaded, and any run that ended more than
     * a day ago.
     */
    fun pruned(now: Long) = copy(intervals = intervals.filter {
        // Runs still open are kept even when fully uploaded, so later sightings extend them
        // instead of opening a new run.
        val fade = now - it.to
        (fade <= GAP_S || it.uploadedTo < it.to) && fade <= 86_400L
    })

    /** Tags heard within [withinS] seconds, strongest first. */
    fun nearby(now: Long, withinS: Long = 60) =
        stats.filterValues { now - it.lastSeen <= withinS }.entries.map { it.key to it.value }
            .sortedByDescending { it.second.rssi }

    companion object {
        /** A longer silence than this ends a run. */
        const val GAP_S = 300L

        /** How far a run may grow past its uploaded part before it's shipped. */
        const val GROWN_S = 1_800L

        /** Most runs kept; the oldest are dropped first. */
        const val MAX_INTERVALS = 300
    }
}
