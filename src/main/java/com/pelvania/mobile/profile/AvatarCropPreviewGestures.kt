/*
 * Turns drag, pinch and twist gestures into avatar crop transforms. Each transform goes out
 * through a callback held in State, so every event reads the latest transform and listener.
 */
package com.pelvania.mobile.profile

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.handleAvatarCropGestures(
    sourceBitmap: Bitmap?,
    currentTransformState: State<AvatarCropTransform>,
    currentOnTransformChangedState: State<(AvatarCropTransform) -> Unit>,
) {
    // With requireUnconsumed false, the gesture still starts when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressedChanges = event.changes.filter { it.pressed }
        // Once no pointer is pressed, the gesture ends here, before any delta is computed.
        if (pressedChanges.isEmpty()) {
            return
        }

        val gesture = calculateAvatarCropGestureDelta(pressedChanges)
        if (sourceBitmap != null && gesture != null) {
            val currentTransform = currentTransformState.value
            // Scale is clamped to 1..6; for example, 5 times a 1.5 zoom gives 7.5, which becomes
            // 6. Offsets are not bounded.
            val nextTransform = currentTransform.copy(
                scale = (currentTransform.scale * gesture.zoomChange).coerceIn(1f, 6f),
                offsetX = currentTransform.offsetX + gesture.panChange.x,
                offsetY = currentTransform.offsetY + gesture.panChange.y,
                rotationDegrees = normalizeAvatarCropRotation(
                    currentTransform.rotationDegrees + gesture.rotationChangeDegrees
                ),
            )
            currentOnTransformChangedState.value.invoke(nextTransform)
            // Changes are consumed only after a transform is sent; with no bitmap or no delta, the
            // events pass on.
            pressedChanges.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
