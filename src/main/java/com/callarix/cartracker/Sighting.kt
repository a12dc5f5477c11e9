package com.callarix.cartracker

/** Intervallo di avvistamento: `from`=primo, `to`=ultimo. */
data class Sighting(val from: Long, val to: Long)
