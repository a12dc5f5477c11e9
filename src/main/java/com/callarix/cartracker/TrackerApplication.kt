package com.callarix.cartracker

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use, so BeaconScan.arm can enqueue SightingWorker. */
class TrackerApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
