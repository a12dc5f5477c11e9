/*
 * Resyncs each listed IMEI one after another, in list order.
 */
package com.callarix.cartracker

suspend fun resyncStopped(model: TrackerViewModel, stopped: List<String>) {
    for (imei in stopped) {
        model.resync(imei)
    }
}
