package com.callarix.cartracker.ui

/** Filters for a paged trip query. */
data class TripQuery(val mine: Boolean = false, val before: Long? = null)
