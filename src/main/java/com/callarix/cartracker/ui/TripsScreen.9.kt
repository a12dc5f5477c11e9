package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.R
import com.callarix.cartracker.Car
import com.callarix.cartracker.Device
import com.callarix.cartracker.Trip

/** Single line with the car's colour dot, its title and, when a model is set, its plate. */
@Composable
private fun CarLine(car: Device, modifier: Modifier = Modifier) {
    val res = LocalContext.current.resources
    // A device without car data still draws a line, using the defaults of Car().
    val carData = car.car ?: Car()
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CarDot(carData.color)
        Spacer(Modifier.width(6.dp))
        // The plate is shown only when a model is set; otherwise it is null and omitted.
        val plate = carData.plate.takeIf { carData.model.isNotEmpty() }
        // Empty parts are dropped before joining, so no stray separator appears: "Panda" and
        // "AB123CD" give "Panda · AB123CD", while a missing plate gives just "Panda".
        Text(
            listOf(car.title(res), plate ?: "").filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** Compact list of the people riding in the trip; draws nothing when there are none. */
@Composable
private fun Occupants(trip: Trip, modifier: Modifier = Modifier) {
    val people = trip.occupants ?: emptyList()
    // Null and empty lists both return before the Row, so no icon is drawn.
    if (people.isEmpty()) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Outlined.Person,
            contentDescription = stringResource(R.string.occupants),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            people.joinToString(", "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
