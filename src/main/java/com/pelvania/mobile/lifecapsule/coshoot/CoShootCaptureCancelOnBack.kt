/*
 * Adapts cancelCapture to a Boolean-to-Boolean function. Each call ignores its argument and
 * cancels with the fixed status and callback and the shared states.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CoShootCaptureCancelOnBack(
    private val captureStatus: CoShootCaptureStatus,
    private val onCancel: (String) -> Unit,
    private val terminalActionState: MutableState<Boolean>,
    private val latestOwnedPreviewUriState: State<String>,
) : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        cancelCapture(
            status = captureStatus,
            onDismiss = onCancel,
            terminalAction = terminalActionState,
            currentDismissMessage = latestOwnedPreviewUriState,
        )
        // Returns true on every call, whatever value was passed in.
        return true
    }
}
