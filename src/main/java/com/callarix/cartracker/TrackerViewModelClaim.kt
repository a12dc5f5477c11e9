package com.callarix.cartracker

import com.callarix.cartracker.ui.Setup

/** Validate and claim a new IMEI, preselect it and reload the device list. */
suspend fun TrackerViewModel.claimImei(imei: String) {
    val clean = imei.trim()
    // Throws IllegalArgumentException before any repo call unless exactly 15 digits remain after
    // trimming.
    require(clean.matches(Regex("\\d{15}"))) { context.getString(R.string.imei_15_digits) }
    claimResult = repo.claim(clean)
    selected = clean
    selectedTrip = null
    track = emptyList(); trackError = null
    if (setup == null) setup = Setup.ADD
    loadDevices()
}
