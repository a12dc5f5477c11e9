package com.callarix.cartracker.ui

/** Periodi di raggruppamento: settimana o mese. */
enum class Period { WEEK, MONTH }
