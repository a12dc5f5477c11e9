package com.callarix.cartracker

import androidx.compose.runtime.DisposableEffectResult
import com.google.maps.android.compose.CameraPositionState

// Saves the route map camera under [saveKey] when the owning composable leaves composition.
class RouteCameraSaveOnDispose(
  private val saveKey: String?,
  private val camera: CameraPositionState,
) : DisposableEffectResult {
  override fun dispose() {
    // Nothing is stored for a null key; the same key overwrites any earlier saved position.
    if (saveKey != null) savedCameras[saveKey] = camera.position
  }
}
