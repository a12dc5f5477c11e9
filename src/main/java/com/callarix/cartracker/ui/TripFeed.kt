package com.callarix.cartracker.ui

import com.callarix.cartracker.Trip

/** Stato della lista viaggi paginata. */
data class TripFeed(val trips: List<Trip> = emptyList(), val loaded: Boolean = false,
    val exhausted: Boolean = false, val loading: Boolean = false, val failed: Boolean = false)
