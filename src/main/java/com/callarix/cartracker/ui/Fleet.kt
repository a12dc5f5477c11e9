package com.callarix.cartracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Device

/**
 * The card carousel: one car per page. The page being shown is reported
 * through [onSelect], and a change of [selected] turns the pager to that car.
 */
@Composable
fun CarPager(
    cars: List<Device>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    peek: Dp = 0.dp,
    fill: Boolean = false,                       // pager takes the remaining height of the column
    page: @Composable (Device) -> Unit,
) {
    // With no cars nothing is drawn and no pager state is created.
    if (cars.isEmpty()) return
    // A null or unknown selection gives -1, which shows the first page.
    val index = cars.indexOfFirst { it.imei == selected }.coerceAtLeast(0)
    val pager = rememberPagerState(initialPage = index) { cars.size }
    // The effect keyed on pager never restarts, so it reads the latest list, selection and
    // callback through these.
    val current = rememberUpdatedState(cars)
    val liveSelected = rememberUpdatedState(selected)
    val liveSelect = rememberUpdatedState(onSelect)
    // Set while the pager is turned to follow the selection; then only the
    // settled page is reported, not each page passed on the way.
    var programmatic by remember { mutableStateOf(false) }

    LaunchedEffect(pager) {
        snapshotFlow { if (programmatic) pager.settledPage else pager.currentPage }
            .collect { page ->
                current.value.getOrNull(page)?.imei?.let {
                    // Only a page that differs from the selection is reported, so turning the
                    // pager to follow the selection does not echo the same car back through
                    // onSelect.
                    if (it != liveSelected.value) liveSelect.value(it)
                }
            }
    }

    LaunchedEffect(index) {
        // A running drag is left alone so the pager does not fight the user's gesture.
        if (index != pager.currentPage && !pager.isScrollInProgress) {
            programmatic = true
            // The flag is cleared in finally even when the animation is cancelled, as by a drag or
            // a newer index.
            try {
                pager.animateScrollToPage(index)
            } finally {
                programmatic = false
            }
        }
    }

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Pages are keyed by imei, falling back to the index, so a page keeps its state when the
        // list is reordered.
        HorizontalPager(
            pager,
            modifier = if (fill) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = peek),
            pageSpacing = if (cars.size > 1 && peek > 0.dp) 8.dp else 0.dp,
            // Pages shorter than the pager are anchored to the top when it
            // fills the column, otherwise to the bottom.
            verticalAlignment = if (fill) Alignment.Top else Alignment.Bottom,
            key = { current.value.getOrNull(it)?.imei ?: it },
        ) { i -> cars.getOrNull(i)?.let { page(it) } }
        if (cars.size > 1) {
            PageDots(cars.size, pager.currentPage, Modifier.padding(vertical = 6.dp))
        }
    }
}

@Composable
fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    // Each dot centres itself vertically within the row.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The current dot is 8 dp and the rest 6 dp; three cars make a row 8 + 6 + 6 + 2 × 6 = 32
        // dp wide.
        repeat(count) { i ->
            Box(
                Modifier
                    .size(if (i == current) 8.dp else 6.dp)
                    .clip(CircleShape)
                    .background(
                        if (i == current) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                    )
                    .align(Alignment.CenterVertically)
            )
        }
    }
}

// A round dot painted in the car's colour, with a faint outline.
@Composable
fun CarDot(color: String, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(CarColors.paint(color))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f), CircleShape)
    )
}
