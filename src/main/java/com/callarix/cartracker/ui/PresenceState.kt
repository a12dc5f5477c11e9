package com.callarix.cartracker.ui

/** Where the car stands against what we expect of it. */
enum class PresenceState { UNKNOWN, ONLINE, LATE, MISSING }
