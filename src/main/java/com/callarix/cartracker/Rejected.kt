package com.callarix.cartracker

/**
 * Riepilogo dei dati rifiutati: quanti, quando l'ultimo, di che tipo e con
 * quale errore.
 */
data class Rejected(
    val count: Long = 0,
    val last_at: Long = 0,
    val kind: String = "",
    val error: String = ""
)
