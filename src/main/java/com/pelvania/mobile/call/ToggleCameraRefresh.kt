/*
 * Turning the camera on just enables it, while turning it off downgrades the whole call to voice
 * mode; either way the state is rebuilt afterwards.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.toggleCameraRefresh(
    nextEnabled: Boolean,
) {
    if (nextEnabled) {
        repository.setCameraEnabled(true)
    } else {
        repository.downgradeToVoiceMode()
    }
    _state.value = snapshotWithCurrentPresentation()
}
