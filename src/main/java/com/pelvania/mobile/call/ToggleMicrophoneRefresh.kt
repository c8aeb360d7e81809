/*
 * Sets the microphone to the requested state and rebuilds the screen state from the repository.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.toggleMicrophoneRefresh(
    nextEnabled: Boolean,
) {
    repository.setMicrophoneEnabled(nextEnabled)
    _state.value = snapshotWithCurrentPresentation()
}
