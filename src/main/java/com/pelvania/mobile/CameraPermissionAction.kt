/*
 * Passes the camera toggle as a callback to the activity's camera permission request, together
 * with the current call state.
 */
package com.pelvania.mobile

import androidx.compose.runtime.State
import com.pelvania.mobile.call.NativeCallUiState

internal class CameraPermissionAction(
    private val activity: MainActivity,
    private val callStateDelegate: State<NativeCallUiState>,
) : () -> Unit {
    override fun invoke() {
        activity.requestCameraPermissionIfNeeded(callStateDelegate.value.callState) {
            activity.nativeCallViewModel.toggleCamera()
        }
    }
}
