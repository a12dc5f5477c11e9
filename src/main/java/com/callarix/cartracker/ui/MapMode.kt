package com.callarix.cartracker.ui

/** Cosa inquadra la vista della mappa. */
enum class MapMode { FOLLOW, OVERVIEW, FREE }
