package com.callarix.cartracker

/** Load the owner configuration (owner only). */
suspend fun TrackerViewModel.configOf(d: Device, imei: String): ConfigResponse? =
    if (d.isOwner) repo.config(imei) else null
