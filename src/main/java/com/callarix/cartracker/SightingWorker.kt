package com.callarix.cartracker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Re-arms passive beacon collection and uploads the pending sightings.
 */
class SightingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // This runs before the upload and outside runCatching, so collection is re-armed even when
        // the upload fails or no one is signed in.
        BeaconScan.arm(applicationContext)
        runCatching { SightingUpload.run(applicationContext, TrackerRepository(applicationContext)) }
        return Result.success()   // upload failures are swallowed; the run is never retried
    }
}
