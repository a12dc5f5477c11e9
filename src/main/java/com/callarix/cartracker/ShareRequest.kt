package com.callarix.cartracker

/** Utente e insieme di permessi da condividere. Vedi Perm. */
data class ShareRequest(
    val username: String,
    val share: List<String>
)
