package com.callarix.cartracker

/** Load usage stats (enabled capability only). */
suspend fun TrackerViewModel.usageOf(d: Device, imei: String): List<Usage> =
    if (d.can("usage")) repo.usage(imei) else emptyList()
