/*
 * Pairs a display text with its vector icon for Compose.
 */
package com.callarix.cartracker.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class MotionLabel(val text: String, val icon: ImageVector)
