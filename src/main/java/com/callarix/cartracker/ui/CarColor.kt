package com.callarix.cartracker.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * A selectable body colour: a stable [id], the string resource holding its
 * localised name, and its paint.
 */
class CarColor(val id: String, @StringRes val label: Int, val paint: Color)
