/*
 * Groups the beacon scanner state that is shown to screens.
 */
package com.callarix.cartracker.ui

import com.callarix.cartracker.BeaconStats
import com.callarix.cartracker.ScanState

/**
 * The defaults mean scanning is on, with no statistics and no sightings.
 */
internal data class BeaconUi(
    val scan: ScanState = ScanState.ON,
    val stats: BeaconStats? = null,
    /** (address, rssi) of nearby sightings. */
    val nearby: List<Pair<String, Int>> = emptyList(),
)
