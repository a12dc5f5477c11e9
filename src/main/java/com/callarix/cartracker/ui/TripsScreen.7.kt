package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Draws the end of a trip: its clock time and, when a label is known for the position,
// that label beside it, highlighted if the position is a saved place.
@Composable
private fun TripEnd(time: Long, latE6: Long, lonE6: Long, labels: PlaceLabels) {
    val label = labels.of(latE6, lonE6)
    // A position counts as a saved place only when it also has a label; isPlace is not consulted
    // otherwise.
    val known = label != null && labels.isPlace(latE6, lonE6)
    Row(modifier = Modifier.heightIn(min = 22.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The minimum width gives labels a common starting column when clock strings are shorter.
        Text(Format.clock(time), modifier = Modifier.widthIn(min = 68.dp),
            style = MaterialTheme.typography.titleSmall)
        if (label != null) {
            // One line with an ellipsis keeps a long label from wrapping and growing the row.
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
                color = if (known) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (known) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}
