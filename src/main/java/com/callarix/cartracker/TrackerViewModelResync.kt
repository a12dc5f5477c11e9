package com.callarix.cartracker

/** Resyncs the given device. */
suspend fun TrackerViewModel.resyncImei(imei: String) = resync(imei)
