/*
 * Lists the app's tabs, each pairing a string-resource label, an outlined icon and an optional
 * permission key.
 */
package com.callarix.cartracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Route
import androidx.compose.ui.graphics.vector.ImageVector
import com.callarix.cartracker.R

enum class Tab(val label: Int, val icon: ImageVector, val perm: String?) {
    Live(R.string.tab_live, Icons.Outlined.Map, "live"),
    Trips(R.string.tab_trips, Icons.Outlined.Route, "trips"),
    /**
     * Device is the only tab whose permission key is null.
     */
    Device(R.string.tab_device, Icons.Outlined.DirectionsCar, null),
}
