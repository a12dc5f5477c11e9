package com.callarix.cartracker.ui

import com.callarix.cartracker.ClaimResponse
import com.callarix.cartracker.ConfigResponse
import com.callarix.cartracker.DayTotal
import com.callarix.cartracker.Device
import com.callarix.cartracker.Fix
import com.callarix.cartracker.ShareEntry
import com.callarix.cartracker.Usage
import com.callarix.cartracker.WakeDay

/**
 * Everything the screens need, as one value.
 */
internal data class AppUi(
    val loggedIn: Boolean,
    val url: String,
    val busy: Boolean,
    val error: String?,
    val devices: List<String>?,
    val selected: String?,
    val device: Device?,
    val tripFeeds: Map<String, TripFeed> = emptyMap(),
    val tripDays: Map<String, List<DayTotal>> = emptyMap(),
    val tripQuery: TripQuery = TripQuery(),
    val labels: PlaceLabels = PlaceLabels(),
    val usage: List<Usage>,
    val wakes: List<WakeDay> = emptyList(),
    val config: ConfigResponse?,
    val selectedTrip: CarTrip?,
    val track: List<Fix>,
    val trackError: String?,
    val claimResult: ClaimResponse?,
    val shares: List<ShareEntry>? = null,
    /** Current time in epoch seconds. */
    val nowS: Long,
    /** Selected app language tag. */
    val language: String,
    /** Beacon scanner status. */
    val beacon: BeaconUi = BeaconUi(),
    /** Every tracker in the fleet. */
    val fleet: List<Device> = emptyList(),
    /** First-run assistant, if open. */
    val setup: Setup? = null,
    /** Tracker whose details screen is open. */
    val detailsFor: String? = null,
)
