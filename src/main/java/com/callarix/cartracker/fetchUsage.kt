/*
 * Returns repository usage when current.can("usage") is true, otherwise an empty list.
 */
package com.callarix.cartracker

suspend fun fetchUsage(
    model: TrackerViewModel,
    current: Device,
    imei: String
): List<Usage> {
    return if (current.can("usage")) {
        model.repo.usage(imei)
    } else {
        emptyList()
    }
}
