package com.callarix.cartracker.ui

import com.callarix.cartracker.AddressCell
import com.callarix.cartracker.Place
import com.callarix.cartracker.Places

/**
 * Le etichette da mostrare accanto alle coordinate: un luogo con nome vince sull'indirizzo
 * stradale.
 */
data class PlaceLabels(val places: List<Place> = emptyList(), val addresses: Map<String, String> = emptyMap()) {

    fun of(latE6: Long, lonE6: Long): String? {
        // (0, 0) counts as no position, so it gets no label.
        if (latE6 == 0L && lonE6 == 0L) return null
        // A named place comes first; otherwise the address for its cell, or null.
        return Places.at(places, latE6, lonE6) ?: addresses[AddressCell.key(latE6, lonE6)]
    }

    fun isPlace(latE6: Long, lonE6: Long): Boolean = Places.at(places, latE6, lonE6) != null
}
