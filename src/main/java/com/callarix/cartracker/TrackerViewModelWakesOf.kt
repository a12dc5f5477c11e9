package com.callarix.cartracker

/** Load wake days (only with the status capability). */
suspend fun TrackerViewModel.wakesOf(d: Device, imei: String): List<WakeDay> =
    if (d.can("status")) repo.wakes(imei) else emptyList()
