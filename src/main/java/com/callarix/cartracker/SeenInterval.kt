package com.callarix.cartracker

/**
 * Intervallo in cui un dispositivo è stato visto.
 * `uploadedTo` è il punto fino a cui l'intervallo è stato caricato.
 */
data class SeenInterval(val addr: String, val from: Long, val to: Long, val uploadedTo: Long = 0)
