package com.callarix.cartracker

import com.callarix.cartracker.ui.TripQuery

/** Load the first trip page; on failure mark the trips as failed. */
internal suspend fun TrackerViewModel.loadFirstPageOrMarkFailed(device: Device, query: TripQuery) {
    // Errors are not rethrown; failure shows only through the trips' failed mark.
    runCatching { loadFirstPage(device.imei, query) }
        .onFailure { markTripsFailed(device.imei, query) }
}
