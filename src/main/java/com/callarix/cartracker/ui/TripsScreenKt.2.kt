package com.callarix.cartracker.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.R

// Footer item of the trips list: a failure message with retry, a loading spinner,
// an empty state, or a note that there are no older trips, depending on the flags passed in.
private fun LazyListScope.tripsListContent(
    failed: Boolean,
    loading: Boolean,
    more: Boolean,
    tripsList: List<Trip>,
    query: TripQuery,
    onRetry: (List<*>) -> Unit,
    scope: List<*>
) {
    item {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Order matters: failure wins even while loading or when more pages remain, so the
            // retry button is never hidden behind the spinner.
            when {
                failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.trips_failed),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Retry receives the same scope list passed into this function.
                    TextButton(onClick = { onRetry(scope) }) { Text(stringResource(R.string.retry)) }
                }
                // Only when nothing is loading and no more pages remain. An empty list gets the
                // empty state, otherwise an end-of-list note. Every other case falls through to
                // the spinner.
                !loading && !more -> if (tripsList.isEmpty()) EmptyState(
                    icon = if (query.mine) Icons.Outlined.PersonOff else Icons.Outlined.Route,
                    title = stringResource(
                        when {
                            // The mine check comes first, so a query that is both mine and has a
                            // before value gets the "with me" title.
                            query.mine -> R.string.no_trips_with_me
                            query.before != null -> R.string.no_trips_before
                            else -> R.string.no_trips
                        }
                    ),
                    body = stringResource(if (query.mine) R.string.no_trips_with_me_body else R.string.no_trips_body)
                ) else Text(
                    stringResource(R.string.no_older_trips),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
            }
        }
    }
}
