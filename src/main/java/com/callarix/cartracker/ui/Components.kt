/*
 * Provides shared Compose building blocks: stat, card, pill and empty-state layouts, plus route
 * and fleet maps. RouteMap and FleetMap read LocalMapsEnabled on each composition. They then pass
 * their arguments either to the Google map composables or to the Canvas-drawn fallbacks below.
 * Both fallbacks divide fixes stored in millionths of a degree by 1e6 and shrink longitude by the
 * cosine of the mean latitude. They then scale the bounding box to fit above the bottom inset. The
 * drawn fleet map also turns its scale into a web-map zoom, groups nearby cars with markerGroups
 * and draws one CarGroupMarker per group.
 */
package com.callarix.cartracker.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.Car
import com.callarix.cartracker.Fix
import com.callarix.cartracker.GoogleFleetMap
import com.callarix.cartracker.GoogleRouteMap
import com.callarix.cartracker.MapFlight
import com.callarix.cartracker.MarkerGroups
import kotlin.math.cos
import kotlin.math.log2

/** Etichetta (con icona opzionale) sopra, valore in grassetto sotto. */
@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its 4dp gap are emitted only when an icon is given, so a bare label
            // starts flush at the left edge.
            icon?.let { Icon(it, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.width(4.dp)) }
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        // Values longer than two lines are cut with an ellipsis, so a Stat is never taller than
        // its label plus two title lines.
        Text(value, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** Card M3 con eyebrow icona+titolo, contenuto arbitrario, CTA opzionale a destra. */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, icon: ImageVector? = null, trailing: @Composable (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before fillMaxWidth, so a width limit set by the caller still
    // bounds the card, which then fills it.
    ElevatedCard(modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon?.let {
                    Box(Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
                        Icon(it, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
                    }
                    Spacer(Modifier.width(12.dp))
                }
                // Weight 1 gives the title whatever the icon and trailing slot leave, which pushes
                // the trailing content to the right edge.
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                trailing?.invoke()
            }
            Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

/** Pillola di stato compatta (etichetta labelMedium + icona opzionale). */
@Composable
fun Pill(text: String, container: Color, content: Color, icon: ImageVector? = null) {
    Surface(shape = CircleShape, color = container, contentColor = content) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            icon?.let { Icon(it, null, Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)) }
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Stato vuoto: icona su tono secondario, titolo, testo e azione opzionale. */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String, modifier: Modifier = Modifier, action: @Composable (() -> Unit)? = null) {
    Column(modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The 20dp spacer is added only together with the action, so without an action the body
        // text is the last element.
        action?.let { Spacer(Modifier.height(20.dp)); it() }
    }
}

/**
 * Mappa tracciato/posizione. Con [LocalMapsEnabled] usa la mappa Google (tiles + linea
 * di percorso); altrimenti la mappa disegnata.
 */
@Composable
fun RouteMap(position: Fix?, track: List<Fix>, modifier: Modifier = Modifier, bottomInset: Dp = 0.dp, saveKey: String? = null) {
    // The check runs on every recomposition, so changing the composition local swaps one map
    // composable for the other.
    if (LocalMapsEnabled.current) {
        GoogleRouteMap(position, track, modifier, bottomInset, saveKey)
    } else {
        // saveKey is passed only to the Google map; the drawn fallback has no parameter for it.
        DrawnRoute(position, track, modifier, bottomInset)
    }
}

/** Mappa flotta. Come [RouteMap]: vera se configurata, disegnata altrimenti. */
@Composable
fun FleetMap(
    cars: List<MapCar>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    saveKey: String? = null,
    mode: MapMode? = MapMode.FOLLOW,
    focus: Int = 0,
    onUserMove: () -> Unit = {},
) {
    if (LocalMapsEnabled.current) {
        GoogleFleetMap(cars, selected, onSelect, modifier, bottomInset, saveKey, mode, focus, onUserMove)
    } else {
        // mode, focus and onUserMove reach only the Google map; the drawn fleet always fits every
        // car on screen.
        DrawnFleet(cars, selected, onSelect, modifier, bottomInset)
    }
}

/** Come si raggruppano i marcatori a questo livello di zoom. */
fun markerGroups(cars: List<MapCar>, zoom: Double): List<List<Int>> =
    MarkerGroups.groups(cars.map { it.worldItem() }, zoom)

/**
 * Converts the stored fix to degrees (latE6 45464200 becomes 45.4642) and then into MapFlight
 * world coordinates, the space in which MarkerGroups groups cars.
 */
fun MapCar.worldItem() = MarkerGroups.Item(MapFlight.worldX(fix.lonE6 / 1e6), MapFlight.worldY(fix.latE6 / 1e6))

/* ---------------- mappa FLOTTA ---------------- */

/** Il pin: la macchina ritagliata in un cartellino, con la punta sotto ancorata alla posizione. */
@Composable
fun CarMarker(car: Car, selected: Boolean, modifier: Modifier = Modifier) =
    CarGroupMarker(listOf(car), if (selected) 0 else -1, modifier)

/**
 * Il pin di un accumulo di auto: le due (o più) vetture una accanto all'altra con il loro colore,
 * la punta sotto ancorata alla posizione. Un pin solo è il caso di una macchina da sola.
 */
@Composable
fun CarGroupMarker(cars: List<Car>, selected: Int, modifier: Modifier = Modifier) {
    // Any out-of-range index means nothing in the pin is selected, and the pin keeps the thin
    // outline border. This includes -1 from CarMarker and -1 from indexOf on a missing IMEI.
    val anySelected = selected in cars.indices
    val edge = if (anySelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // Da sola: niente margine attorno né riquadro per la vettura.
    // In gruppo ogni vettura ha il suo riquadro.
    val single = cars.size == 1
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(if (anySelected) 2.dp else 1.dp, edge),
        ) {
            // In a group, the 3dp padding plus the 11dp inner corner radius keeps each car's
            // highlight concentric with the 14dp outer corner (14 - 3 = 11).
            Row(
                Modifier.padding(if (single) 0.dp else 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                cars.forEachIndexed { i, car ->
                    val isSelected = i == selected
                    Box(
                        if (single) {
                            Modifier
                        } else {
                            // Quella che si segue si distingue al volo dal fondo chiaro.
                            Modifier
                                .clip(RoundedCornerShape(11.dp))
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                )
                        },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Only a lone selected car grows from 46dp to 64dp. In a group, the
                        // selected car keeps 46dp and is marked only by its background, so the
                        // group pin's width does not change with selection.
                        CarPicture(
                            car.model,
                            car.color,
                            // La dimensione la dà la larghezza qui sotto, non lo zoom della mappa.
                            Modifier
                                .padding(horizontal = if (single) 6.dp else 4.dp, vertical = if (single) 4.dp else 2.dp)
                                .width(if (single && isSelected) 64.dp else 46.dp),
                        )
                    }
                }
            }
        }
        // L'ago del cartellino: la punta cade sulla posizione della vettura.
        Canvas(Modifier.size(12.dp, 7.dp)) {
            // The triangle spans the full 12dp width at the top and meets at the bottom centre.
            // Callers place the marker so that this bottom centre is the anchored map point.
            val tip = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width / 2f, size.height)
                close()
            }
            drawPath(tip, edge)
        }
    }
}

/** Mappa flotta disegnata a mano, compatibile offline. */
@Composable
private fun DrawnFleet(
    cars: List<MapCar>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier,
    bottomInset: Dp,
) {
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    val bg = MaterialTheme.colorScheme.surfaceContainerHighest
    val density = LocalDensity.current
    // BoxWithConstraints exposes maxWidth and maxHeight, so marker positions can be computed in
    // pixels outside the Canvas.
    BoxWithConstraints(modifier.background(bg)) {
        Canvas(Modifier.fillMaxSize()) {
            // Grid lines run every 32dp from 0 and stop before the far edge; the grid is drawn
            // even when there are no cars.
            val step = 32.dp.toPx()
            var x = 0f
            while (x < size.width) { drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f); x += step }
            var y = 0f
            while (y < size.height) { drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f); y += step }
        }

        // With no cars only the grid is shown. Returning here also keeps min and max below from
        // running on empty lists, which would throw.
        if (cars.isEmpty()) return@BoxWithConstraints

        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        // Longitude is multiplied by the cosine of the average latitude so that east-west and
        // north-south degrees get similar screen lengths; at 45° the factor is about 0.707.
        val cosL = cos(Math.toRadians(cars.map { it.fix.latE6 }.average() / 1e6))
        val xs = cars.map { it.fix.lonE6 / 1e6 * cosL }
        val ys = cars.map { it.fix.latE6 / 1e6 }
        // The 0.002° floor keeps a single car, or cars on the same spot, from giving a zero span
        // and an infinite scale; a lone car ends up centred.
        val spanX = (xs.max() - xs.min()).coerceAtLeast(0.002)
        val spanY = (ys.max() - ys.min()).coerceAtLeast(0.002)
        val pad = with(density) { 72.dp.toPx() }; val bm = with(density) { bottomInset.toPx() }
        // Gives pixels per projected degree as the smaller of two fits. The horizontal fit is the
        // width minus a 72dp pad on each side. The vertical fit is the height above the inset, at
        // least a third of the height, minus 1.5 pads. For example, w = 1080px, pad = 216px and
        // spanX = 0.01 give a horizontal fit of 64800.
        val scale = minOf((w - 2 * pad) / spanX, ((h - bm).coerceAtLeast(h / 3f) - 1.5 * pad) / spanY)
        val cx = (xs.max() + xs.min()) / 2; val cy = (ys.max() + ys.min()) / 2
        // Converts the scale into the web-map zoom where a 256dp world spans 360° of longitude.
        // scale*cosL is pixels per degree of longitude, dividing by density gives dp, and 2^zoom =
        // dp per degree * 360 / 256. So 728.2 dp per degree gives zoom 10.
        val zoom = log2(scale * cosL / density.density * 360.0 / 256.0)

        // Il gruppo con l'auto selezionata per ultimo, così resta disegnato sopra gli altri.
        markerGroups(cars, zoom).sortedBy { g -> g.any { cars[it].imei == selected } }.forEach { idx ->
            val px = (w / 2f + (idx.map { xs[it] }.average() - cx) * scale).toInt()
            // Each group is anchored at the mean projected position of its members. Vertically,
            // the anchor sits a quarter pad below the centre of the visible area, because pins
            // rise upward from their anchor.
            val py = ((h - bm).coerceAtLeast(h / 3f) / 2f + pad / 4f - (idx.map { ys[it] }.average() - cy) * scale).toInt()
            val members = idx.map { cars[it].imei }; val group = idx.map { cars[it].car }
            // indexOf returns -1 when selected is null or not in this group, and CarGroupMarker
            // shows that as an unselected pin.
            val selectedHere = members.indexOf(selected)
            // Minimum constraints are dropped so the pin is measured at its natural size. It is
            // then placed so its bottom centre, the tip, lands on (px, py). A tap reports whatever
            // MarkerGroups.next returns for this group's IMEIs and the current selection.
            CarGroupMarker(
                group,
                selectedHere,
                Modifier
                    .layout { m, c -> val p = m.measure(c.copy(minWidth = 0, minHeight = 0)); layout(p.width, p.height) { p.place(px - p.width / 2, py - p.height) } }
                    .clickable { onSelect(MarkerGroups.next(members, selected)) },
            )
        }
    }
}

/* ---------------- mappa TRACCIATO ---------------- */

/** Mappa disegnata a mano: tracciato + vettura, compatibile offline. */
@Composable
private fun DrawnRoute(position: Fix?, track: List<Fix>, modifier: Modifier, bottomInset: Dp) {
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    val routeColor = MaterialTheme.colorScheme.primary
    val startColor = MaterialTheme.colorScheme.tertiary
    val bg = MaterialTheme.colorScheme.surfaceContainerHighest
    Canvas(modifier.background(bg)) {
        val step = 32.dp.toPx()
        var x = 0f
        while (x < size.width) { drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f); x += step }
        var y = 0f
        while (y < size.height) { drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f); y += step }

        // When a track exists it is drawn and position is ignored, so the vehicle dot sits on the
        // last track point. When both the track and position are empty, only the grid remains.
        val pts = if (track.isNotEmpty()) track else listOfNotNull(position)
        if (pts.isEmpty()) return@Canvas
        val cosLat = cos(Math.toRadians(pts.map { it.latE6 }.average() / 1e6))
        // Coordinate "proiezione piana": lon scalata con cos(lat) per non deformare il disegno.
        val xs = pts.map { it.lonE6 / 1e6 * cosLat }
        val ys = pts.map { it.latE6 / 1e6 }
        val minX = xs.min(); val maxX = xs.max()
        val minY = ys.min(); val maxY = ys.max()
        val spanX = (maxX - minX).coerceAtLeast(0.002)
        val spanY = (maxY - minY).coerceAtLeast(0.002)
        val pad = 32.dp.toPx()
        val wPx = size.width - 2 * pad
        // The area hidden by the bottom inset is left out of the fit, but the visible height never
        // counts as less than a third of the canvas.
        val visibleH = (size.height - bottomInset.toPx()).coerceAtLeast(size.height / 3f)
        val hPx = visibleH - 2 * pad
        // The smaller ratio fits the box both ways. With one point both spans are 0.002°, so a
        // 300px-wide area gives at most 150000 px per degree, and the point lands in the middle.
        val scale = minOf(wPx / spanX, hPx / spanY)
        val cx = (maxX + minX) / 2; val cy = (maxY + minY) / 2
        // Maps point i onto the canvas, with the box centre at the canvas's horizontal centre and
        // the visible area's vertical centre. Latitude is subtracted because screen y grows
        // downward.
        fun px(i: Int) = Offset((size.width / 2f + ((xs[i] - cx) * scale)).toFloat(), (visibleH / 2f - ((ys[i] - cy) * scale)).toFloat())

        // A single point gets no line and no start or end dots, only the position marker below.
        if (pts.size > 1) {
            val path = Path().apply {
                moveTo(px(0).x, px(0).y)
                for (i in 1 until pts.size) lineTo(px(i).x, px(i).y)
            }
            drawPath(path, routeColor, style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The start dot uses the tertiary colour and the end dot the route colour, each on a
            // 9dp white ring.
            drawCircle(Color.White, 9.dp.toPx(), px(0)); drawCircle(startColor, 6.dp.toPx(), px(0))
            drawCircle(Color.White, 9.dp.toPx(), px(pts.size - 1)); drawCircle(routeColor, 6.dp.toPx(), px(pts.size - 1))
        }
        // The position marker is always drawn last on the final point, so it sits above the route:
        // a faint 22dp halo, then a white ring, then an 8dp dot.
        drawCircle(routeColor.copy(alpha = 0.2f), 22.dp.toPx(), px(pts.size - 1))
        drawCircle(Color.White, 11.dp.toPx(), px(pts.size - 1))
        drawCircle(routeColor, 8.dp.toPx(), px(pts.size - 1))
    }
}
