package com.callarix.cartracker

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Match di coordinate coi luoghi. Funzioni pure (niente android).
 */
object Places {
    /**
     * Il nome del luogo con l'area più vicina che contiene la coppia, o `null`
     * se fuori da tutte. La coppia (0,0) indica posizione assente: `null`.
     */
    fun at(places: List<Place>, latE6: Long, lonE6: Long): String? {
        if (latE6 == 0L && lonE6 == 0L) return null
        val lat = latE6 / 1e6
        val lon = lonE6 / 1e6
        var best: String? = null
        var bestM = Double.MAX_VALUE
        for (p in places) for (a in p.areas) {
            val m = metres(lat, lon, a.lat, a.lon)
            if (m <= a.radius_m && m < bestM) { bestM = m; best = p.name }
        }
        return best
    }

    /** Distanza tra due punti in metri (haversine). */
    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_008.8 // raggio terrestre medio, metri
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        return 2 * r * asin(min(1.0, sqrt(h)))
    }
}
