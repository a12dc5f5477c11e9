package com.callarix.cartracker

/** Stato della scansione BLE. */
enum class ScanState { UNSUPPORTED, NO_PERMISSION, BLUETOOTH_OFF, ON }
