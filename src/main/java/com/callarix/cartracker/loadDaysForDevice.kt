/*
 * Loads days for the device's IMEI, discarding both the result and any failure.
 */
package com.callarix.cartracker

import com.callarix.cartracker.ui.TripQuery

suspend fun loadDaysForDevice(
    model: TrackerViewModel,
    device: Device,
    query: TripQuery
) {
    runCatching { model.loadDays(device.imei, query.mine) }
}
