/*
 * Switches the call to voice mode, then republishes the current presentation.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.downgradeAfterRemoteCameraDisabled() {
    repository.downgradeToVoiceMode()
    _state.value = snapshotWithCurrentPresentation()
}
