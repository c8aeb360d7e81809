/*
 * Begins a background gesture by marking it active and seeding the local transform from the latest
 * committed one, then notifying the start callback.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BackgroundTransformStart(
    private val latestBackgroundTransform: State<JournalBackgroundTransform>,
    private val latestOnBackgroundTransformStart: State<() -> Unit>,
    private val backgroundGestureActive: MutableState<Boolean>,
    private val localBackgroundTransform: MutableState<JournalBackgroundTransform>,
) : () -> Unit {
    override fun invoke() {
        // With this flag set, syncLocalBackgroundTransform stops overwriting the local copy until
        // the gesture finishes or is cancelled.
        backgroundGestureActive.value = true
        localBackgroundTransform.value = latestBackgroundTransform.value
        latestOnBackgroundTransformStart.value()
    }
}
