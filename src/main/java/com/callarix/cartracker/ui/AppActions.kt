/*
 * Declares, as one interface, the operations that screens call in response to user input: sign-in,
 * tracker selection, trip browsing and paging, car edits, sharing, settings and beacon setup.
 */
package com.callarix.cartracker.ui

import com.callarix.cartracker.Car
import com.callarix.cartracker.Fix

internal interface AppActions {
    fun login(username: String, password: String)
    fun logout()
    fun setUrl(url: String)
    fun select(imei: String)
    fun openTrip(trip: CarTrip)
    fun closeTrip()
    fun retryTrip()
    fun loadMoreTrips(scope: List<String>)
    fun retryTrips(scope: List<String>)
    fun setTripQuery(query: TripQuery)
    fun saveCar(car: Car)
    fun editCar()
    fun navigateTo(fix: Fix)
    fun claim(imei: String)
    fun refresh()
    fun dismissError()
    fun saveConfig(name: String, value: String)
    /**
     * share and updateShare take the same username-plus-permissions shape, while unshare needs
     * only the username.
     */
    fun share(username: String, perms: List<String>)
    fun updateShare(username: String, perms: List<String>)
    fun unshare(username: String)
    fun setLanguage(tag: String)
    fun addTracker()
    fun closeSetup()
    fun allowDetection()
    fun linkBeacon(addr: String)
}
