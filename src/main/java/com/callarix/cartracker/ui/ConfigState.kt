package com.callarix.cartracker.ui

/** Where a requested configuration change stands. */
enum class ConfigState { APPLIED, PENDING, REJECTED, AHEAD }
