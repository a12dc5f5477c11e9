package com.callarix.cartracker

/**
 * Permessi che si possono condividere con un altro utente.
 */
object Perm {
    const val LIVE = "live"
    const val TRIPS = "trips"
    const val USAGE = "usage"
    const val STATUS = "status"
    const val OCCUPANTS = "occupants"

    val all = listOf(LIVE, TRIPS, USAGE, STATUS, OCCUPANTS)

    /** Permessi predefiniti: tutti tranne `occupants`. */
    val default = listOf(LIVE, TRIPS, USAGE, STATUS)
}
