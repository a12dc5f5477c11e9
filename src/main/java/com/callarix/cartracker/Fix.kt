/*
 * Maps seven capitalised JSON keys, such as LatE6, onto camel-case fields through Gson's
 * SerializedName annotations; each field has a non-null integer type.
 */
package com.callarix.cartracker

import com.google.gson.annotations.SerializedName

data class Fix(
    @SerializedName("Seq") val seq: Long,
    @SerializedName("Time") val time: Long,
    @SerializedName("LatE6") val latE6: Long,
    @SerializedName("LonE6") val lonE6: Long,
    @SerializedName("SpeedD") val speedD: Int,
    @SerializedName("Heading") val heading: Int,
    @SerializedName("AccuracyM") val accuracyM: Int,
)
