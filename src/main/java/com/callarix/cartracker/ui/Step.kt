/*
 * Four internal steps; their declaration order fixes their ordinals.
 */
package com.callarix.cartracker.ui

internal enum class Step { TRACKER, MODEL, DETAILS, BEACON }
