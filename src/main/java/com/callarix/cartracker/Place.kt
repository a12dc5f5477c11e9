package com.callarix.cartracker

/**
 * Luogo con un nome, formato da una o più aree.
 */
data class Place(
    val name: String,
    val areas: List<Area>
)
