package com.callarix.cartracker.ui

import com.callarix.cartracker.Car
import com.callarix.cartracker.Fix

/** Un'auto da disegnare sulla mappa: la sua posizione e il nome con cui mostrarla. */
data class MapCar(val imei: String, val fix: Fix, val car: Car, val label: String)
