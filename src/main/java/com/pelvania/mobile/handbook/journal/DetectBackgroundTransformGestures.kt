/*
 * Runs pan, zoom and rotation gesture detection for the journal background when the current mode
 * allows it. It returns at once unless interactions are enabled, the brush is off, no text element
 * is being edited and background transforms are allowed. Otherwise it passes
 * detectJournalElementTransformGestures four callbacks that share localBackgroundTransform and
 * backgroundGestureActive: start seeds the local copy, each change updates it, finish hands it to
 * the change callback and cancel restores the committed value.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun detectBackgroundTransformGestures(
    scope: PointerInputScope,
    interactionsEnabled: Boolean,
    brushEnabled: Boolean,
    editingTextElementId: String?,
    backgroundTransformAllowed: Boolean,
    latestPage: State<JournalPage>,
    latestScale: State<Float>,
    localBackgroundTransform: MutableState<JournalBackgroundTransform>,
    latestBackgroundTransform: State<JournalBackgroundTransform>,
    latestOnBackgroundTransformStart: State<() -> Unit>,
    backgroundGestureActive: MutableState<Boolean>,
    latestOnBackgroundTransformChanged: State<(JournalBackgroundTransform) -> Unit>,
    latestOnBackgroundTransformEnd: State<() -> Unit>,
) {
    // All four checks must pass; for example, brushEnabled being true on its own is enough to
    // return without detecting anything.
    if (!interactionsEnabled ||
        brushEnabled ||
        editingTextElementId != null ||
        !backgroundTransformAllowed
    ) {
        return
    }
    // Passing State holders rather than plain values lets each callback read the current page,
    // scale and listeners at the moment it runs.
    detectJournalElementTransformGestures(
        pointerInputScope = scope,
        onTransformChange = LocalBackgroundTransformUpdate(
            latestPage = latestPage,
            latestScale = latestScale,
            localBackgroundTransform = localBackgroundTransform,
        ),
        onTransformStart = BackgroundTransformStart(
            latestBackgroundTransform = latestBackgroundTransform,
            latestOnBackgroundTransformStart = latestOnBackgroundTransformStart,
            backgroundGestureActive = backgroundGestureActive,
            localBackgroundTransform = localBackgroundTransform,
        ),
        onTransformEnd = BackgroundTransformFinish(
            latestOnBackgroundTransformChanged = latestOnBackgroundTransformChanged,
            latestOnBackgroundTransformEnd = latestOnBackgroundTransformEnd,
            backgroundGestureActive = backgroundGestureActive,
            localBackgroundTransform = localBackgroundTransform,
        ),
        onTransformCancel = BackgroundTransformCancel(
            latestBackgroundTransform = latestBackgroundTransform,
            latestOnBackgroundTransformEnd = latestOnBackgroundTransformEnd,
            backgroundGestureActive = backgroundGestureActive,
            localBackgroundTransform = localBackgroundTransform,
        ),
        shouldHandleTransform = AlwaysAcceptOffset,
    )
}
