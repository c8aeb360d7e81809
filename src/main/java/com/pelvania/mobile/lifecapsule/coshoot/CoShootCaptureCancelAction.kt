/*
 * Wraps cancelCapture as a no-argument function: each call cancels with the fixed status and
 * callback, plus the shared terminal-action and preview-URI states.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CoShootCaptureCancelAction(
    private val captureStatus: CoShootCaptureStatus,
    private val onCancel: (String) -> Unit,
    private val terminalActionState: MutableState<Boolean>,
    private val latestOwnedPreviewUriState: State<String>,
) : () -> Unit {
    override fun invoke() {
        // The owned-preview-URI state is passed as State, not a String, so its value is not fixed
        // when this object is built.
        cancelCapture(
            status = captureStatus,
            onDismiss = onCancel,
            terminalAction = terminalActionState,
            currentDismissMessage = latestOwnedPreviewUriState,
        )
    }
}
