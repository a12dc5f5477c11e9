package com.callarix.cartracker.ui

/**
 * A selectable vehicle: a stable [id], a display [name], and its drawn art.
 */
class CarModel(val id: String, val name: String, val shape: CarShape)
