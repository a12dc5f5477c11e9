package com.callarix.cartracker.ui

import android.content.res.Resources
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callarix.cartracker.Car
import com.callarix.cartracker.Device
import com.callarix.cartracker.R
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Catalog name of the model, or the raw model text if the catalog doesn't know it. */
fun Car.modelName(): String =
    CarCatalog.find(model)?.name ?: model

/** Short name to print on labels: catalog model, else the plate, else the IMEI tail. */
fun Device.title(res: Resources): String = when {
    car != null && car.model.isNotEmpty() -> car.modelName()
    // The model takes precedence over the plate. subtitle() uses the same test, so the plate never
    // appears in both labels.
    car != null && car.plate.isNotEmpty() -> car.plate
    else -> res.getString(R.string.tracker_short, imei.takeLast(6))
}

/** Secondary label: the plate when the title shows the model, otherwise the IMEI tail. */
fun Device.subtitle(res: Resources): String =
    if (car != null && car.model.isNotEmpty() && car.plate.isNotEmpty()) car.plate
    else res.getString(R.string.imei_short, imei.takeLast(6))

private val Roof = Color(0xFF17191C)      // near-black roof
private val Plastic = Color(0xFF2B2E33)   // cladding and wheel-arch strip
private val Well = Color(0xFF0F1113)      // wheel-well fill inside the arches
private val Glass = Color(0xFF1F2A33)     // window tint on light paint
private val GlassOnDark = Color(0xFF4A5B69) // a lighter tint, or it vanishes into a black car
private val Lamp = Color(0xFFF7FAFC)      // headlamp: the car's brightest point
private val TailLamp = Color(0xFFC2261F)  // tail-lamp red
private val Tyre = Color(0xFF16181B)
private val Rim = Color(0xFFB9BEC4)
private val Spoke = Color(0xFF6D737A)
private val Hub = Color(0xFF5B6067)

/**
 * Side-elevation car: the catalog's outline in the car's own paint, with
 * roof, glass, seams, handles, lights, mirror and wheels drawn over it.
 *
 * @param color colour name passed to [CarColors.paint] for the body paint.
 */
@Composable
fun CarPicture(model: String, color: String, modifier: Modifier = Modifier) {
    // An unknown model still draws, using the generic outline.
    val shape = CarCatalog.find(model)?.shape ?: CarCatalog.generic
    val paint = CarColors.paint(color)
    val outline = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    // Glass and seams switch together, so they stay visible on near-black paint.
    val dark = paint.luminance() < 0.08f // very dark paint gets lighter glass and seams
    val day = if (dark) GlassOnDark else Glass
    val bead = if (dark) Color.White.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.28f)

    // Wheel-arch outlines (outer arch, inner well, wheel centre), computed once per shape.
    val domes = remember(shape) {
        // The arch is wider than the well. Filling the arch first and the well over it leaves a
        // plastic ring.
        shape.wheels.map { w ->
            Triple(dome(w, shape.wheelR + 5.5f, shape.sill),
                dome(w, shape.wheelR + 2.6f, shape.sill), w)
        }
    }

    Canvas(modifier.aspectRatio(240f / 100f)) {
        // The canvas is 240 units wide. A 480 px width gives u = 2.
        val u = size.width / 240f
        // Pivot zero maps shape coordinates from the top-left corner. The shadow reads wheels[0],
        // so a shape needs at least one wheel.
        withTransform({ scale(u, u, pivot = Offset.Zero) }) {
            // ground shadow
            drawOval(Color.Black.copy(alpha = 0.16f),
                Offset(16f, shape.wheels[0].y + shape.wheelR - 2.1f), Size(208f, 5.2f))

            // body
            drawPath(shape.body, paint)

            // details clipped to the body outline
            withTransform({ clipPath(shape.body) }) {
                // shading band along the sill
                drawRect(Color.Black.copy(alpha = 0.07f),
                    Offset(0f, shape.sill - 22f), Size(240f, 22f))
                shape.roof?.let { drawPath(it, Roof) }

                // plastic cladding strip along the sill and around the arches
                if (shape.cladding) {
                    // This strip is 5 units tall and ends at the sill line.
                    drawRect(Plastic, Offset(0f, shape.sill - 5f), Size(240f, 5f))
                    domes.forEach { (arch, _, _) -> drawPath(arch, Plastic) }
                }

                // wheel wells
                domes.forEach { (_, well, _) -> drawPath(well, Well) }

                // windows and panel seams
                shape.glass.forEach { drawPath(it, day) }
                // Seams come after the glass so they show across the windows.
                shape.lines.forEach {
                    drawPath(it, bead, style = Stroke(0.7f))
                }

                // door handles
                shape.handles.forEach {
                    drawRoundRect(bead, it, Size(9f, 1.9f), CornerRadius(0.95f, 0.95f))
                }

                // lamps and mirror
                drawPath(shape.head, Lamp)
                drawPath(shape.head, Color.Black.copy(alpha = 0.25f),
                    style = Stroke(0.5f))
                drawPath(shape.tail, TailLamp)
                // The mirror is inside the body clip, so any part of it beyond the outline is cut
                // off.
                drawPath(shape.mirror, paint)
                drawPath(shape.mirror, bead, style = Stroke(0.6f))
            }

            // roof rails, drawn outside the body clip
            shape.rails?.let { drawPath(it, Plastic, style = Stroke(1.4f, cap = StrokeCap.Round)) }

            // body outline over the details
            drawPath(shape.body, outline, style = Stroke(0.9f))

            // wheels
            shape.wheels.forEach { c ->
                drawCircle(Tyre, shape.wheelR, c)
                drawCircle(Rim, shape.wheelR * 0.66f, c)
                // The five spokes are 72° apart. Starting at -90° points the first one straight
                // up.
                repeat(5) { i ->
                    val a = i * 2.0 * PI / 5.0 - PI / 2.0
                    val tip = Offset(
                        c.x + (cos(a) * shape.wheelR * 0.62).toFloat(),
                        c.y + (sin(a) * shape.wheelR * 0.62).toFloat()
                    )
                    // Spokes end at 0.62 r, inside the 0.66 r rim, so they never reach the tyre.
                    drawLine(Spoke, c, tip, shape.wheelR * 0.16f, StrokeCap.Round)
                }
                // The hub is drawn last so it covers where the spokes join.
                drawCircle(Hub, shape.wheelR * 0.17f, c)
            }
        }
    }
}

/**
 * Closed outline of one wheel-arch relief: a dome that tops out at [r] above the
 * wheel centre and spreads just enough to meet the body's line at [base].
 */
private fun dome(c: Offset, r: Float, base: Float): Path {
    // Needs |base - c.y| <= r, or the square root is NaN and the path breaks. Example: r = 10 and
    // the sill 6 below the centre give dy = 6 and dx = 8.
    val dy = base - c.y
    val dx = sqrt(r * r - dy * dy)
    // In the example this is about 36.87°. Compose angles run clockwise because y points down.
    val startAngle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    return Path().apply {
        moveTo(c.x - dx, base)
        // The arc starts at 180° - θ, which is the left sill point (c.x - dx, base). It sweeps 2θ
        // + 180° clockwise over the top, c.y - r, to the right sill point. In the example that is
        // 143.13° plus 253.74°.
        arcTo(Rect(c, r), 180f - startAngle, 2f * startAngle + 180f, false)
        close()
    }
}

/** A number-plate badge: a blue band on the left, the registration in dark bold type. */
@Composable
fun PlateBadge(plate: String, modifier: Modifier = Modifier) {
    // The colours are fixed rather than themed, so the badge looks the same in dark mode.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = Color.White,
        contentColor = Color(0xFF16181B)
    ) {
        // IntrinsicSize.Min bounds the row to the text height. That lets the band's fillMaxHeight
        // match the text instead of the parent.
        Row(
            modifier = Modifier
                .border(1.dp, Color(0xFF16181B).copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .width(8.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF2B4FA8))
            )
            Text(
                text = plate,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp,
                maxLines = 1
            )
        }
    }
}
