package com.callarix.cartracker

/** L'auto salvata: targa, modello e colore. */
data class Car(
    val plate: String = "",
    val model: String = "",
    val color: String = "",
) {
    /** Almeno uno dei campi è compilato. */
    val isSet get() = plate.isNotEmpty() || model.isNotEmpty() || color.isNotEmpty()
}
