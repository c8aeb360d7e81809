/*
 * Selects the audio route first, then republishes state so it reflects that selection.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.applySelectedAudioRoute(normalizedRouteId: String) {
  repository.selectAudioRoute(normalizedRouteId)
  _state.value = snapshotWithCurrentPresentation()
}
