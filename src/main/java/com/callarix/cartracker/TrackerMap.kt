/*
 * Draws two Google Maps in Compose: one car's route and a fleet map that groups nearby cars into
 * shared markers. Both keep their camera in savedCameras under a save key, reading it when created
 * and writing it when disposed. Each map stays transparent until its camera has been placed, so
 * the first jump is not seen. Camera moves run in LaunchedEffects keyed on loaded, which only
 * onMapLoaded sets, so nothing moves before the map is ready. The fleet map follows a car, frames
 * all cars in the overview, or reports user gestures, and flyTo animates between views in
 * MapFlight world coordinates.
 */
package com.callarix.cartracker

import android.graphics.Color
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.callarix.cartracker.ui.MapCar
import com.callarix.cartracker.ui.MapMode
import com.callarix.cartracker.ui.CarGroupMarker
import com.callarix.cartracker.ui.markerGroups
import com.callarix.cartracker.ui.worldItem
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.ComposeMapColorScheme
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState

import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.flow.first

// Pan distance, in dp, after which a gesture counts as a drag.
private const val DRAG_DP = 2.0

// Margin, in dp, kept around the cars when framing the overview.
private const val FIT_PAD_DP = 56.0

// Last camera of each map by its save key, restored when the map comes back.
internal val savedCameras = mutableMapOf<String, CameraPosition>()

/**
 * Stored coordinates are millionths of a degree, so latE6 41900000 becomes 41.9.
 */
private fun Fix.latLng(): LatLng = LatLng(latE6 / 1E6, lonE6 / 1E6)

/**
 * Shows a car's route with its start and current position.
 */
@Composable
fun GoogleRouteMap(
    position: Fix?,
    track: List<Fix>,
    modifier: Modifier,
    bottomInset: Dp,
    saveKey: String? = null,
) {
    // Keyed on the track, so the conversion reruns only when a different track arrives.
    val points = remember(track) { track.map { it.latLng() } }
    // The latest track point wins over the reported position; car is null when both are missing.
    val car = if (track.isNotEmpty()) track.last().latLng() else position?.latLng()
    val saved = saveKey?.let { savedCameras[it] }

    // Starts from the saved camera, else on the car at zoom 15, else on a fixed fallback point at
    // zoom 5.
    val camera = rememberCameraPositionState {
        this.position = saved ?: CameraPosition.fromLatLngZoom(car ?: LatLng(41.9, 12.5), if (car == null) 5f else 15f)
    }
    // The camera is stored only when the map leaves and a key was given.
    DisposableEffect(saveKey) {
        onDispose { saveKey?.let { savedCameras[it] = camera.position } }
    }

    var loaded by remember { mutableStateOf(false) }
    var zoomed by remember { mutableStateOf(saved != null) }
    // The map is visible at once when restored, when a route is drawn, or when there is no car to
    // centre on.
    var placed by remember { mutableStateOf(saved != null || points.size > 1 || car == null) }

    val density = LocalDensity.current
    // Half the bottom inset less half a pin, floored at zero: a 200dp inset gives 66dp, then
    // converted to pixels.
    val scrollPx = with(density) { ((bottomInset / 2) - PIN_HALF_HEIGHT).coerceAtLeast(0.dp).toPx() }

    // Fits the whole route into view with 120 px of padding; one-point routes are left to the next
    // effect.
    LaunchedEffect(points, loaded) {
        if (!loaded || points.size <= 1) return@LaunchedEffect
        val bounds = LatLngBounds.builder().apply { points.forEach(::include) }.build()
        camera.move(CameraUpdateFactory.newLatLngBounds(bounds, 120))
    }
    LaunchedEffect(car, scrollPx, loaded) {
        // Only a single position is centred here, and only once the map has loaded.
        if (!loaded || points.size > 1 || car == null) return@LaunchedEffect
        // Zoom 16 the first time; later moves keep the user's zoom.
        val zoom = if (zoomed) camera.position.zoom else 16f
        zoomed = true
        camera.move(CameraUpdateFactory.newLatLngZoom(car, zoom))
        // Scrolling after centring moves the car up, clear of the bottom inset.
        camera.move(CameraUpdateFactory.scrollBy(0f, scrollPx))
        placed = true
    }

    // The theme colour is read here and shared by the route line and, as a hue, the car pin.
    val routeColor = MaterialTheme.colorScheme.primary
    GoogleMap(
        modifier = modifier.alpha(if (placed) 1f else 0f),
        cameraPositionState = camera,
        properties = MapProperties(isBuildingEnabled = true),
        uiSettings = MapUiSettings(mapToolbarEnabled = false, zoomControlsEnabled = false),
        onMapLoaded = { loaded = true },
        mapColorScheme = ComposeMapColorScheme.FOLLOW_SYSTEM,
    ) {
        // Start marker and line appear only when there is a route of two or more points.
        if (points.size > 1) {
            Polyline(
                points = points,
                color = routeColor,
                width = 14f,
            )
            Marker(
                state = remember(points) { MarkerState(points.first()) },
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                title = stringResource(R.string.marker_start),
            )
        }
        if (car != null) {
            // A new marker state is made whenever the car position changes.
            Marker(
                state = remember(car) { MarkerState(car) },
                icon = BitmapDescriptorFactory.defaultMarker(hue(routeColor.toArgb())),
                title = stringResource(R.string.marker_car),
            )
        }
    }
}

/**
 * Shows every car as grouped markers and moves the camera according to mode: following the target
 * car, framing all cars, or leaving it to the user. Gestures that should end following are passed
 * to onUserMove, and a tap on a group selects the next car in it through onSelect.
 */
@Composable
fun GoogleFleetMap(
    cars: List<MapCar>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier,
    bottomInset: Dp,
    saveKey: String?,
    mode: MapMode?,
    focus: Int,
    onUserMove: () -> Unit,
) {
    // A null mode is neither overview nor following, so neither camera effect moves the map.
    val overview = mode == MapMode.OVERVIEW
    val following = mode == MapMode.FOLLOW

    val car = cars.firstOrNull { it.imei == selected }
    // The target is the selected car, else the first car; with no cars both are null.
    val target = car ?: cars.firstOrNull()
    val targetPos = target?.fix?.latLng()

    val saved = saveKey?.let { savedCameras[it] }
    val camera = rememberCameraPositionState {
        position = saved ?: CameraPosition.fromLatLngZoom(targetPos ?: LatLng(41.9, 12.5), if (targetPos == null) 5f else 15f)
    }
    DisposableEffect(saveKey) {
        onDispose { saveKey?.let { savedCameras[it] = camera.position } }
    }

    var loaded by remember { mutableStateOf(false) }
    // A restored camera keeps the zoom it was left at.
    var zoomed by remember { mutableStateOf(saved != null) }
    var placed by remember { mutableStateOf(saved != null || targetPos == null) }
    // Set by the overview so the next follow resets zoom to 16.
    var fromOverview by remember { mutableStateOf(false) }
    // Last focus value handled; a new focus value forces zoom 16.
    var focused by remember { mutableIntStateOf(focus) }

    // The bottom inset less a full marker height, floored at zero: 120dp gives 68dp.
    val padBottom = (bottomInset - MARKER_HALF_HEIGHT * 2).coerceAtLeast(0.dp)

    val density = LocalDensity.current.density
    var mapSize by remember { mutableStateOf(IntSize.Zero) }

    // These let the gesture effect read the current callback and mode without restarting.
    val latestOnUserMove by rememberUpdatedState(onUserMove)
    val latestFollowing by rememberUpdatedState(following)
    // Bumped when a gesture ends while following; as a key of the follow effect it re-centres on
    // the car.
    var gestureEnded by remember { mutableIntStateOf(0) }

    // Outside follow mode any gesture is a user move; while following only a pure drag is,
    // and the end of a gesture re-centres on the car.
    LaunchedEffect(camera.isMoving) {
        // The effect restarts on every change of isMoving; moves made by this code are ignored.
        if (camera.cameraMoveStartedReason != CameraMoveStartedReason.GESTURE) return@LaunchedEffect
        if (!camera.isMoving) {
            if (latestFollowing) gestureEnded++
            return@LaunchedEffect
        }
        if (!latestFollowing) {
            latestOnUserMove()
            return@LaunchedEffect
        }
        // Wait until the gesture has panned far enough or changed zoom, bearing or tilt.
        val start = camera.position
        // Suspends until the gesture moves far enough; if the camera stops first, the restart
        // cancels this wait and nothing is reported.
        val dragged = snapshotFlow { camera.position }.first {
            movedDp(start.target, it) >= DRAG_DP ||
                it.zoom != start.zoom || it.bearing != start.bearing || it.tilt != start.tilt
        }
        // A pure pan ends following; a pinch or rotation does not.
        if (dragged.zoom == start.zoom && dragged.bearing == start.bearing && dragged.tilt == start.tilt) {
            latestOnUserMove()
        }
    }

    // Keeps the camera on the followed car.
    LaunchedEffect(target?.imei, targetPos, padBottom, loaded, following, focus, gestureEnded) {
        // Runs only once loaded, with a target, in follow mode.
        if (!loaded || targetPos == null || !following) return@LaunchedEffect
        val first = !zoomed
        // Zoom 16 on the first placement, after the overview or on a new focus; otherwise the
        // user's zoom is kept.
        val zoom = if (first || fromOverview || focus != focused) 16f else camera.position.zoom
        zoomed = true
        fromOverview = false
        focused = focus
        placed = true
        // The first placement jumps; later changes fly.
        if (first) {
            camera.move(CameraUpdateFactory.newLatLngZoom(targetPos, zoom))
        } else {
            // Nothing to do when the camera already sits on the car.
            if (camera.position.zoom == zoom && movedDp(targetPos, camera.position) < 1.0) return@LaunchedEffect
            // Before the map is measured the width is zero, and flyTo then jumps.
            camera.flyTo(targetPos, zoom, mapSize.width / density)
        }
    }

    // Frames all cars in the overview.
    LaunchedEffect(overview, loaded) {
        if (!overview || !loaded) return@LaunchedEffect
        val pts = cars.map { it.fix.latLng() }
        // With fewer than two cars there is nothing to frame, and fromOverview stays unset.
        if (pts.size < 2) return@LaunchedEffect
        fromOverview = true
        val xs = pts.map { MapFlight.worldX(it.longitude) }
        val ys = pts.map { MapFlight.worldY(it.latitude) }
        val widthDp = mapSize.width / density
        // Only the height above the bottom inset counts as visible.
        val visibleDp = mapSize.height / density - bottomInset.value
        // Spans are floored so cars at one spot do not divide by zero; the zoom then clamps to 16.
        val spanX = (xs.max() - xs.min()).coerceAtLeast(1e-9)
        val spanY = (ys.max() - ys.min()).coerceAtLeast(1e-9)
        // World span times 2 to the zoom must fit the space minus padding on both sides: width
        // 400dp leaves 288, and spanX 0.28125 gives 1024, so zoom 10 before clamping to 2..16.
        val zoom = log2(min((widthDp - 2 * FIT_PAD_DP) / spanX, (visibleDp - 2 * FIT_PAD_DP) / spanY)).toFloat().coerceIn(2f, 16f)

        // Centre of the box around all cars.
        val mid = LatLng(MapFlight.lat((ys.max() + ys.min()) / 2), MapFlight.lon((xs.max() + xs.min()) / 2))
        // Shifted by half a marker, since the markers are drawn above their points.
        camera.flyTo(liftedCentre(mid, zoom, MARKER_HALF_HEIGHT.value * density, density), zoom, widthDp)
    }

    GoogleMap(
        modifier = modifier
            .alpha(if (placed) 1f else 0f)
            .onSizeChanged { mapSize = it },
        cameraPositionState = camera,
        properties = MapProperties(isBuildingEnabled = true),
        uiSettings = MapUiSettings(
            mapToolbarEnabled = false,
            // While following, zooming or rotating keeps the car in place.
            scrollGesturesEnabledDuringRotateOrZoom = !following,
            zoomControlsEnabled = false,
        ),
        onMapLoaded = { loaded = true },
        mapColorScheme = ComposeMapColorScheme.FOLLOW_SYSTEM,
        contentPadding = PaddingValues(bottom = padBottom),
    ) {
        // World positions of the cars, used for group centres.
        val items = cars.map { it.worldItem() }
        for (group in markerGroups(cars, camera.position.zoom.toDouble())) {
            // A group holds indexes into cars.
            val imeis = group.map { cars[it].imei }
            // A group sits at the centre of its cars.
            val (wx, wy) = MarkerGroups.centre(items, group)
            val at = LatLng(MapFlight.lat(wy), MapFlight.lon(wx))
            // -1 when the target is not in this group.
            val activeIndex = imeis.indexOf(target?.imei)
            val members = group.map { cars[it].car }
            // A new marker state is made when the group centre moves.
            val state = remember(at) { MarkerState(at) }
            // Anchored at the bottom centre, so the marker's point is its tip; returning true from
            // onClick consumes the tap so the map's default handling does not run.
            MarkerComposable(
                imeis, activeIndex, members,
                state = state,
                anchor = Offset(0.5f, 1f),
                title = group.joinToString(" · ") { cars[it].label },
                // The selected car's group is drawn above the others.
                zIndex = if (activeIndex >= 0) 1f else 0f,
                // Tapping a group steps through its cars.
                onClick = {
                    onSelect(MarkerGroups.next(imeis, target?.imei))
                    true
                },
            ) {
                CarGroupMarker(members, activeIndex)
            }
        }
    }
}

/**
 * World distance scaled by 2 to the zoom: a shift of 1/1024 world units at zoom 10 gives 1,
 * compared against dp limits.
 */
internal fun movedDp(from: LatLng, position: CameraPosition): Double {
    val dx = MapFlight.worldX(position.target.longitude) - MapFlight.worldX(from.longitude)
    val dy = MapFlight.worldY(position.target.latitude) - MapFlight.worldY(from.latitude)
    return hypot(dx, dy) * 2.0.pow(position.zoom.toDouble())
}

/**
 * Adds downPx, turned back into dp and into world units at the given zoom, to the world y of the
 * point.
 */
private fun liftedCentre(car: LatLng, zoom: Float, downPx: Float, density: Float): LatLng {
    val y = MapFlight.worldY(car.latitude) + downPx / density / 2.0.pow(zoom.toDouble())
    return LatLng(MapFlight.lat(y), car.longitude)
}

/**
 * Animates the camera along a [MapFlight.Path], frame by frame, stopping when the user
 * takes over with a gesture.
 */
private suspend fun CameraPositionState.flyTo(target: LatLng, zoom: Float, viewWidthDp: Float) {
    val start = position
    // With no known width there is no path to compute, so the camera jumps.
    if (viewWidthDp <= 0f) {
        move(CameraUpdateFactory.newLatLngZoom(target, zoom))
        return
    }
    // Each end is a centre plus the visible width in world units: 400dp at zoom 10 is about 0.39.
    val path = MapFlight.Path(
        MapFlight.worldX(start.target.longitude),
        MapFlight.worldY(start.target.latitude),
        viewWidthDp / 2.0.pow(start.zoom.toDouble()),
        MapFlight.worldX(target.longitude),
        MapFlight.worldY(target.latitude),
        viewWidthDp / 2.0.pow(zoom.toDouble()),
    )
    // Duration comes from the length of the path.
    val ms = MapFlight.durationMs(path.s)
    val t0 = withFrameNanos { it }
    while (true) {
        // Elapsed time as a fraction of the duration, capped at 1.
        val t = ((withFrameNanos { it } - t0) / 1E6 / ms).coerceAtMost(1.0)
        // Checked every frame, so a user gesture stops the flight where it is.
        if (isMoving && cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) return
        // The zoom is recovered from the width, log2(viewWidthDp / w), the inverse of the widths
        // passed to the path.
        val (x, y, w) = path.at(MapFlight.ease(t))
        move(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    LatLng(MapFlight.lat(y), MapFlight.lon(x)),
                    log2(viewWidthDp / w).toFloat(),
                    start.tilt,
                    start.bearing,
                )
            )
        )
        // The last frame is drawn at t = 1, so the flight ends on the path's end point.
        if (t >= 1.0) return
    }
}

/**
 * Returns the HSV hue in degrees, the form the default marker takes.
 */
private fun hue(argb: Int): Float {
    val hsv = FloatArray(3)
    Color.colorToHSV(argb, hsv)
    return hsv[0]
}

// Half the height of a car marker.
private val MARKER_HALF_HEIGHT = 26.dp

// Half the height of the default map pin.
private val PIN_HALF_HEIGHT = 34.dp
