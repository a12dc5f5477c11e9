package com.callarix.cartracker

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Volo sulla mappa tra due posizioni ("zoom and pan" di van Wijk, adattato a
 * Web Mercator).
 */
object MapFlight {
    /** Lato del mondo a livello di zoom 0, in pixel (tile Web Mercator). */
    const val TILE = 256.0

    /**
     * With TILE 256, lon -180 maps to 0, lon 0 to 128 and lon 180 to 256.
     */
    fun worldX(lon: Double): Double = (180.0 + lon) * TILE / 360.0
    fun worldY(lat: Double): Double {
        // Clamp del seno: verso i poli il logaritmo diverge.
        val s = sin(Math.toRadians(lat)).coerceIn(-0.9999, 0.9999)
        // Lat 0 maps to 128. Y grows southward, so positive latitudes give values below 128.
        return (0.5 - ln((1.0 + s) / (1.0 - s)) / (4.0 * PI)) * TILE
    }
    fun lon(x: Double): Double = x / TILE * 360.0 - 180.0
    fun lat(y: Double): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / TILE))))
    /**
     * This is a cubic ease-in-out: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with both halves meeting at
     * 0.5.
     */
    fun ease(t: Double): Double = if (t < 0.5) 4.0 * t * t * t else 1.0 - (-2.0 * t + 2.0).pow(3) / 2.0

    /** Durata del volo in ms, dalla lontananza in "zoomout" (distanza/quota). */
    fun durationMs(s: Double): Double = (400.0 + 300.0 * s).coerceIn(400.0, 1600.0)

    /**
     * Percorso di van Wijk tra (x0,y0,w0) e (x1,y1,w1), w = ampiezza della
     * vista in pixel del mondo.
     */
    class Path(
        private val x0: Double, private val y0: Double, private val w0: Double,
        x1: Double, y1: Double, private val w1: Double,
    ) {
        private val dx = x1 - x0
        private val dy = y1 - y0
        private val d = sqrt(dx * dx + dy * dy)
        private val r0: Double
        val s: Double // lunghezza del volo in "zoomout"

        private companion object {
            const val RHO2 = 2.0
            const val RHO4 = 4.0
            val RHO = sqrt(RHO2)
        }

        init {
            // When the centres coincide there is no pan, only zoom. w0 and w1 must be positive for
            // ln.
            if (d < 1e-12) {
                r0 = 0.0
                s = abs(ln(w1 / w0)) / RHO
            } else {
                val b0 = (w1 * w1 - w0 * w0 + d * RHO4 * d) / (2.0 * w0 * RHO2 * d)
                val b1 = (w1 * w1 - w0 * w0 - d * RHO4 * d) / (2.0 * w1 * RHO2 * d)
                r0 = ln(sqrt(b0 * b0 + 1.0) - b0)
                s = (ln(sqrt(b1 * b1 + 1.0) - b1) - r0) / RHO
            }
        }

        /** (cx, cy, w) al tempo t ∈ 0..1. */
        fun at(t: Double): Triple<Double, Double, Double> {
            if (d < 1e-12) {
                return Triple(
                    x0 + dx * t, y0 + dy * t,
                    w0 * exp(ln(w1 / w0) * t))
            }
            // u goes from 0 at t=0 to 1 at t=1, giving the fraction of the pan covered.
            val u = w0 / (RHO2 * d) * (cosh(r0) * tanh(RHO * t * s + r0) - sinh(r0))
            val w = w0 * cosh(r0) / cosh(RHO * t * s + r0)
            return Triple(x0 + dx * u, y0 + dy * u, w)
        }
    }
}
