package com.callarix.cartracker

/** Nuovo insieme di permessi condivisi. */
data class ShareUpdate(val share: List<String>)
