/*
 * Completes a background gesture by clearing the active flag, passing the locally accumulated
 * transform to the change callback, and then signalling the end.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BackgroundTransformFinish(
    private val latestOnBackgroundTransformChanged: State<(JournalBackgroundTransform) -> Unit>,
    private val latestOnBackgroundTransformEnd: State<() -> Unit>,
    private val backgroundGestureActive: MutableState<Boolean>,
    private val localBackgroundTransform: MutableState<JournalBackgroundTransform>,
) : () -> Unit {
    override fun invoke() {
        backgroundGestureActive.value = false
        // Runs before the end callback, so the change is reported before the end is signalled.
        latestOnBackgroundTransformChanged.value(localBackgroundTransform.value)
        latestOnBackgroundTransformEnd.value()
    }
}
