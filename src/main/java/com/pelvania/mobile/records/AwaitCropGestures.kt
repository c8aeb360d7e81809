/*
 * Runs one crop gesture in a pointer input loop: after the first touch, each event's pressed
 * pointers become a zoom, pan and rotation delta that is applied to the current transform and
 * passed to the callback.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.calculateAvatarCropGestureDelta
import com.pelvania.mobile.profile.normalizeAvatarCropRotation

internal suspend fun AwaitPointerEventScope.awaitCropGestures(
    sourceBitmap: Bitmap?,
    currentTransformState: State<AvatarCropTransform>,
    currentOnTransformChangedState: State<(AvatarCropTransform) -> Unit>,
) {
    // Starts even if another handler already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val activePointers = event.changes.filter { it.pressed }
        // Ends the gesture once every pointer has lifted.
        if (activePointers.isEmpty()) break
        val gesture = calculateAvatarCropGestureDelta(activePointers)
        if (sourceBitmap != null && gesture != null) {
            // Reading through State gets the latest transform and callback on each event without
            // restarting the loop.
            val current = currentTransformState.value
            // Scale is clamped to 1..6, so a zoom of 2 at scale 4 gives 6.
            val nextTransform = current.copy(
                scale = (current.scale * gesture.zoomChange)
                    .coerceIn(1f, 6f),
                offsetX = current.offsetX + gesture.panChange.x,
                offsetY = current.offsetY + gesture.panChange.y,
                rotationDegrees = normalizeAvatarCropRotation(
                    current.rotationDegrees + gesture.rotationChangeDegrees,
                ),
            )
            currentOnTransformChangedState.value(nextTransform)
            // Consumed only when a transform was applied; without a bitmap, events stay
            // unconsumed.
            activePointers.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
