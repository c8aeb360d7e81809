/*
 * Copies the given background transform into the local copy unless a gesture is active, so edits
 * from a gesture in progress are kept.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal fun syncLocalBackgroundTransform(
    backgroundTransform: JournalBackgroundTransform,
    backgroundGestureActive: MutableState<Boolean>,
    localBackgroundTransform: MutableState<JournalBackgroundTransform>,
) {
    if (!backgroundGestureActive.value) {
        localBackgroundTransform.value = backgroundTransform
    }
}
