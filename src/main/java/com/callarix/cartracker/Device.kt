package com.callarix.cartracker

/**
 * Gson ignores these defaults, so absent keys become null, and isOwner and can read null as full
 * access.
 */
data class Device(
    val imei: String,
    val latest: Fix?,
    val status: Status?,
    val presence: Presence? = null,
    val rejected: Rejected? = null,
    val owner: Boolean? = null,
    val share: List<String>? = null,
    val beacon: String? = null,
    val car: Car? = null,
) {
    /** Senza indicazione il dispositivo è considerato proprio. */
    val isOwner get() = owner ?: true
    /** Senza lista di permessi ogni permesso è concesso. */
    fun can(perm: String): Boolean = share?.contains(perm) ?: true
}
