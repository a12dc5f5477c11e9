package com.callarix.cartracker

import androidx.compose.runtime.DisposableEffectResult
import com.google.maps.android.compose.CameraPositionState

// Saves the map camera under [saveKey] when the owning composable leaves composition.
class FleetCameraSaveOnDispose(
  private val saveKey: String?,
  private val camera: CameraPositionState,
) : DisposableEffectResult {
  override fun dispose() {
    // A null key saves nothing; a later dispose under the same key overwrites the entry.
    if (saveKey != null) savedCameras[saveKey] = camera.position
  }
}
