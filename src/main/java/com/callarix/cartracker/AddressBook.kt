package com.callarix.cartracker

import android.content.Context
import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Street addresses from Android's [Geocoder], kept per [AddressCell] in the preferences
 * "addresses" so a cell is asked only once.
 */
class AddressBook(private val context: Context) {
    private val prefs = context.getSharedPreferences("addresses", Context.MODE_PRIVATE)

    fun cached(key: String): String? = prefs.getString(key, null)

    /**
     * The Geocoder's address of the point, kept for its cell; null when it has none or fails. The
     * caller asks [cached] first.
     */
    suspend fun lookup(latE6: Long, lonE6: Long): String? = withContext(Dispatchers.IO) {
        runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context).getFromLocation(latE6 / 1e6, lonE6 / 1e6, 1)?.firstOrNull()?.let(::line)
        }.getOrNull()?.also { prefs.edit().putString(AddressCell.key(latE6, lonE6), it).apply() }
    }

    // "Via Roma 12, Milano"; without a street, the first address line.
    private fun line(a: Address): String? =
        a.thoroughfare?.let { street ->
            listOfNotNull(street, a.subThoroughfare).joinToString(" ") + (a.locality?.let { ", $it" } ?: "")
        } ?: a.getAddressLine(0) ?: a.locality
}
