package com.callarix.cartracker

import android.content.Context

/**
 * The upload half of sighting collection: learn which of the account's devices carry a beacon,
 * then ship what has not gone out yet.
 *
 * The [BeaconLog.uploadedTo] watermark keeps already-sent intervals from being sent again.
 */
object SightingUpload {

    /**
     * @param now            current epoch second (injectable for tests).
     * @param all            also send runs with unsent time that are not due yet — the force-full-upload switch.
     */
    suspend fun run(
        context: Context,
        repo: TrackerRepository,
        all: Boolean = false,
        now: Long = System.currentTimeMillis() / 1000,
    ) {
        // No signed-in session ⇒ nothing to tell the server. Sightings simply keep accumulating
        // on the device and go up once the user logs in.
        if (repo.token == null) return

        val log = BeaconStore.read(context)
        // Nothing recorded since the last upload ⇒ no network at all.
        val hasUnsent = log.intervals.any { it.to > it.uploadedTo }
        if (!hasUnsent) return

        // Looked up on every run that has unsent data, so a beacon newly added to the account is
        // mapped before the intervals are grouped.
        val known = discoverKnown(repo)

        // `pending` buckets the intervals per device, taken from the log as just updated with `known`.
        val pendingGroups = BeaconStore.update(context) { it.copy(known = known) }.pending(now, all = all)

        for ((imei, intervals) in pendingGroups) {
            repo.sightings(imei, intervals.map { Sighting(it.from, it.to) })
            // Each device's intervals are marked sent as soon as its call returns. If a later
            // device throws, the earlier ones stay marked and are not sent again.
            BeaconStore.update(context) { it.uploaded(intervals) }
        }

        // Reached only when every device's upload returned without throwing, and after the
        // watermarks have moved.
        BeaconStore.update(context) { it.pruned(now) }
    }

    /** Ask the account which devices exist, and map each device's beacon to its IMEI. */
    private suspend fun discoverKnown(
        repo: TrackerRepository,
    ): Map<String, String> =
        repo.devices().mapNotNull { imei ->
            // Best-effort: an unreachable device simply stays unknown until the next run.
            runCatching { repo.device(imei).beacon }
                .getOrNull()
                ?.let { beacon -> beacon to imei }
        }.toMap()
}
