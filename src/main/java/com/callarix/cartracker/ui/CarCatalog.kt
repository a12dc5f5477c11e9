/*
 * Builds the side-view art for three vehicles from SVG path strings and coordinate lists, each
 * wrapped in a CarShape, and publishes them as CarModel entries with an id and display name.
 * CarShape parses its strings in its property initialisers, so all three shapes are parsed
 * together the first time this object is touched, and later reads reuse those Paths. Callers look
 * a model up with find, which returns null for an unknown id, or draw generic, which is the same
 * instance as the Corsa entry's shape.
 */
package com.callarix.cartracker.ui

import androidx.compose.ui.geometry.Offset

/** The selectable vehicles, and their art. */
object CarCatalog {

    /**
     * Uses the defaults, so it has no cladding, roof or rails. The sill at 83 matches the lowest y
     * in the body path, and each wheel reaches 75 + 15 = 90, seven units below it.
     */
    private val corsa = CarShape(
        body = "M27,83 C24,83 23,80 23,75 L23.5,62 C24,56 26,52 29,49 L44,31 C48,26 53,23.5 60,23 C82,20.5 108,20.5 126,24 C131,25 135,26.5 139,29 L163,46 C180,48 196,50.5 206,54 C213,56.5 216.5,60 217,66 L217,76 C217,81 215,83 211,83 Z",
        glass = listOf(
            "M112,45.5 L112,26.6 C118,27 124,27.9 129,29.3 L152.5,47 Z",
            "M80,44.3 L80,26.2 C90,25.8 100,25.9 108,26.4 L108,45.4 Z",
            "M62,43.6 C61,38 62,33 67,28.5 L76,26.6 L76,44.2 Z",
        ),
        lines = listOf("M110,26 L110,82", "M155,48 C153,60 152,72 152,82", "M78,26 L78,52 C83,56 86,66 86,82"),
        head = "M203,53.6 L214,58 C216,60 216.5,62 216,63.5 L206,60.5 C204,58.5 203,56 203,53.6 Z",
        tail = "M24,60 C24.5,55 26.5,51.5 29.5,49 L34,51 C31,53 29.5,56.5 29,61 Z",
        mirror = "M149,45 L156,45.5 L156,49.5 L150,49 Z",
        handles = listOf(Offset(116f, 51f), Offset(84f, 50f)),
        wheels = listOf(Offset(56f, 75f), Offset(177.5f, 75f)),
        wheelR = 15f,
        sill = 83f,
    )

    /**
     * Sets cladding and adds a separate roof path. Its sill of 81.5 equals the body's lowest y,
     * and its wheels reach 73.5 + 16.5 = 90, the same lowest point as the other two shapes.
     */
    private val captur = CarShape(
        body = "M23,81.5 C20,81.5 19,78 19,72 L19.5,58 C20,52 22,48 25,44 L36,26 C39,20 43,17 50,16.5 C75,13.5 105,13.5 126,17 C132,18 136,20 140,23 L164,42 C180,44 198,47 209,51 C217,53.5 220.5,58 221,64 L221.5,74 C221.5,79 219.5,81.5 216,81.5 Z",
        glass = listOf(
            "M110,41 L110,20 C117,20.4 123,21.2 129,22.8 L153.5,43 Z",
            "M75,39.2 L75,19.3 C85,19 96,19.2 106,19.8 L106,40.8 Z",
            "M56,38.2 C55,32 56,26 61,21.5 L71,19.8 L71,39 Z",
        ),
        lines = listOf("M108,20 L108,80", "M156,44 C154,56 153,70 153,80", "M73,19.5 L73,48 C79,52 82,62 82,80"),
        head = "M205,50.2 L217.5,55 C219.5,57 220.5,59 220,61 L208,57.5 C206,55.5 205,53 205,50.2 Z",
        tail = "M20,56 C20.5,51 22.5,47 25.5,43.5 L31,46 C27.5,49 25.5,53 25,57.5 Z",
        mirror = "M150,41 L157,41.5 L157,45.5 L151,45 Z",
        handles = listOf(Offset(114f, 47f), Offset(79f, 46f)),
        wheels = listOf(Offset(53.5f, 73.5f), Offset(179.5f, 73.5f)),
        wheelR = 16.5f,
        sill = 81.5f,
        cladding = true,
        roof = "M36,26 C39,20 43,17 50,16.5 C75,13.5 105,13.5 126,17 C132,18 136,20 140,23 L164,42 L158,42 L131,21.5 C122,19.5 100,18.3 75,18.6 L62,19.6 C57,22 54,27 53.5,33 L50.5,37.5 L25,44 Z",
    )

    /**
     * Sets cladding and gives rails instead of roof. The rails string is an open stroke with no
     * closing Z. Its wheels reach 72.5 + 17.5 = 90, ten units below a sill of 80.
     */
    private val sportage = CarShape(
        body = "M14,80 C11,80 10,76 10.5,70 L11,58 C11,53 12.5,49 15,45 L27,22 C29,17.5 32,15 38,14.2 C64,10.5 100,10 128,13 C134,14 138,16 142,19 L168,39 C185,41 204,44 216,48 C224,50 228,54 228.5,61 L229,72 C229,77 227,80 223,80 Z",
        glass = listOf(
            "M112,38.2 L112,16.6 C120,17 126,17.8 131,19 L158,40 Z",
            "M74,36.7 L74,16.5 C85,15.7 97,15.6 108,16.4 L108,38 Z",
            "M52,35.6 C51,29 52,24 57,19.5 L70,17 L70,36.5 Z",
        ),
        lines = listOf("M110,16 L110,79", "M160,41 C158,54 157,68 157,79", "M72,16.5 L72,46 C80,50 84,62 84,79"),
        head = "M212,46.8 L225.5,51.5 C227.5,53.5 228.5,56 228,58 L215,54.5 C213,52.5 212,50 212,46.8 Z",
        tail = "M11.5,56.5 C11.5,52 13,48.5 15.5,44.5 L22,47 C19.5,50 18,53.5 18,58 Z",
        mirror = "M153,38 L160.5,38.5 L160.5,43 L154,42.5 Z",
        handles = listOf(Offset(116f, 44f), Offset(80f, 43f)),
        wheels = listOf(Offset(57f, 72.5f), Offset(185f, 72.5f)),
        wheelR = 17.5f,
        sill = 80f,
        cladding = true,
        rails = "M46,12.2 C68,9.2 98,8.6 124,11.2",
    )

    /** Every selectable vehicle; the first one uses the generic art. */
    val models: List<CarModel> = listOf(
        CarModel("opel-corsa", "Opel Corsa", corsa),
        CarModel("renault-captur", "Renault Captur", captur),
        CarModel("kia-sportage", "Kia Sportage", sportage),
    )

    /** The model for [id], or null when there is none. */
    fun find(id: String): CarModel? = models.firstOrNull { it.id == id }

    /**
     * This is a getter, so each read returns the same already-parsed corsa instance rather than
     * building new Paths.
     */
    val generic: CarShape get() = corsa
}
