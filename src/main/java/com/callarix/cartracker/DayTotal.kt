/*
 * Holds a day string with trip count, distance and driving time.
 */
package com.callarix.cartracker

data class DayTotal(val day: String, val trips: Int, val distance_m: Double, val driving_s: Long)
