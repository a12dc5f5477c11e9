package com.callarix.cartracker

/** Forwards a live socket event for the given device. */
suspend fun TrackerViewModel.liveSocketEvent(imei: String, event: LiveEvent) = onLiveEvent(imei, event)
