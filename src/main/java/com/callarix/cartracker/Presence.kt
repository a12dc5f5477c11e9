package com.callarix.cartracker

/**
 * Stato di presenza reso sul segnaposto.
 */
data class Presence(
    val state: String = "unknown",
    val last: Long = 0,
    val due: Long = 0
)
