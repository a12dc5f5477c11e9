/*
 * Looks up one device, turning any exception the lookup throws into null.
 */
package com.callarix.cartracker

suspend fun findDeviceOrNull(model: TrackerViewModel, imei: String): Device? =
    runCatching { model.repo.device(imei) }.getOrNull()
