/*
 * Looks up every IMEI concurrently and waits for all of them; results keep input order, with null
 * where a lookup failed.
 */
package com.callarix.cartracker

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun loadAllDevices(
    allImeis: List<String>,
    model: TrackerViewModel
): List<Device?> = coroutineScope {
    allImeis.map { async { findDeviceOrNull(model, it) } }.awaitAll()
}
