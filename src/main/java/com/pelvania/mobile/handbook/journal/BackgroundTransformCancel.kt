/*
 * Cancels a background gesture by clearing the active flag and signalling the end, without passing
 * the locally accumulated transform to the change callback.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BackgroundTransformCancel(
    private val latestBackgroundTransform: State<JournalBackgroundTransform>,
    private val latestOnBackgroundTransformEnd: State<() -> Unit>,
    private val backgroundGestureActive: MutableState<Boolean>,
    private val localBackgroundTransform: MutableState<JournalBackgroundTransform>,
) : () -> Unit {
    override fun invoke() {
        backgroundGestureActive.value = false
        // Restores the last committed transform, which discards the gesture's unsaved pan, zoom
        // and rotation.
        localBackgroundTransform.value = latestBackgroundTransform.value
        latestOnBackgroundTransformEnd.value()
    }
}
