/*
 * Switches the camera through the repository, then rebuilds the screen state from it.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.switchCameraRefresh() {
    repository.switchCamera()
    _state.value = snapshotWithCurrentPresentation()
}
