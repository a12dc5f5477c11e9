package com.callarix.cartracker.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * A vehicle's side-view art, given as SVG path data and parsed once into [Path]s.
 *
 * [body] is the coachwork; [glass] the windows; [lines] the panel lines; [head] / [tail] the lamps;
 * [mirror] the wing mirror; [handles] the door handles; [roof] and [rails] optional extra roof parts.
 */
class CarShape(
    body: String,
    glass: List<String>,
    lines: List<String>,
    head: String,
    tail: String,
    mirror: String,
    handles: List<Offset>,
    /** Wheel centres, rear then front. */
    wheels: List<Offset>,
    /** Wheel radius, in the same units as [wheels]. */
    val wheelR: Float,
    /** Lower edge of the body, in the art's coordinates. */
    val sill: Float,
    /** Whether the body has plastic cladding. */
    val cladding: Boolean = false,
    roof: String? = null,
    rails: String? = null,
) {
    /**
     * Every string is parsed here, once per CarShape, so these Paths are reused instead of being
     * parsed again.
     */
    val body = path(body)
    val glass: List<Path> = glass.map { path(it) }
    val lines: List<Path> = lines.map { path(it) }
    val head: Path = path(head)
    val tail: Path = path(tail)
    val mirror: Path = path(mirror)
    /**
     * Absent data stays null rather than becoming an empty path, so users must check before
     * drawing.
     */
    val roof: Path? = roof?.let { path(it) }
    val rails: Path? = rails?.let { path(it) }
    /**
     * The given lists are kept as passed, not copied.
     */
    val handles = handles
    val wheels = wheels

    private companion object {
        fun path(d: String): Path = PathParser().parsePathString(d).toPath()
    }
}
