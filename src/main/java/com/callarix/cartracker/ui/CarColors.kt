package com.callarix.cartracker.ui

import androidx.compose.ui.graphics.Color
import com.callarix.cartracker.R

/** The selectable body colours, and their lookup. */
object CarColors {
    /**
     * Order matters because paint falls back to index 1, which must stay silver. Ids must be
     * unique, since find returns the first match.
     */
    val all = listOf(
        CarColor("white", R.string.color_white, Color(0xFFF2F4F5)),
        CarColor("silver", R.string.color_silver, Color(0xFFC3C8CD)),
        CarColor("beige", R.string.color_beige, Color(0xFFCDBB98)),
        CarColor("grey", R.string.color_grey, Color(0xFF70767D)),
        CarColor("black", R.string.color_black, Color(0xFF22252A)),
        CarColor("red", R.string.color_red, Color(0xFFB8322C)),
        CarColor("blue", R.string.color_blue, Color(0xFF2C5A9E)),
        CarColor("green", R.string.color_green, Color(0xFF3C7650)),
        CarColor("orange", R.string.color_orange, Color(0xFFD9772B)),
    )

    /** The paint for [id], falling back to silver so an unknown value still draws a car. */
    fun paint(id: String): Color = all.find { it.id == id }?.paint ?: all[1].paint
}
