package com.callarix.cartracker

/** Load the share list (owner only). */
suspend fun TrackerViewModel.sharesOf(d: Device, imei: String): List<ShareEntry>? =
    if (d.isOwner) repo.shares(imei) else null
