/*
 * Returns the repository config only when the device is an owner, otherwise null.
 */
package com.callarix.cartracker

suspend fun fetchConfig(
    model: TrackerViewModel,
    current: Device,
    imei: String
): ConfigResponse? {
    return if (current.isOwner) {
        model.repo.config(imei)
    } else {
        null
    }
}
