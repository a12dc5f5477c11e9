/*
 * Returns repository wake days when current.can("status") is true, otherwise an empty list.
 */
package com.callarix.cartracker

suspend fun fetchWakes(
    model: TrackerViewModel,
    current: Device,
    imei: String
): List<WakeDay> {
    return if (current.can("status")) {
        model.repo.wakes(imei)
    } else {
        emptyList()
    }
}
