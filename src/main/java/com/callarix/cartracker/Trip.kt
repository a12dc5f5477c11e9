package com.callarix.cartracker

import com.google.gson.annotations.SerializedName

/**
 * One trip. Seq range + time bounds + distance/max speed + how many fixes fall
 * inside + the occupants, if any. Optional start/end coordinates are in
 * microdegrees (×1e6) and default to 0.
 */
data class Trip(
    @SerializedName("StartSeq") val startSeq: Long,
    @SerializedName("EndSeq") val endSeq: Long,
    @SerializedName("StartTime") val startTime: Long,
    @SerializedName("EndTime") val endTime: Long,
    @SerializedName("DistanceM") val distanceM: Double,
    @SerializedName("MaxSpeedKmh") val maxSpeedKmh: Double,
    @SerializedName("Fixes") val fixes: Int,
    val occupants: List<String>? = null,
    @SerializedName("StartLatE6") val startLatE6: Long = 0,
    @SerializedName("StartLonE6") val startLonE6: Long = 0,
    @SerializedName("EndLatE6") val endLatE6: Long = 0,
    @SerializedName("EndLonE6") val endLonE6: Long = 0,
)
