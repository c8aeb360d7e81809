/*
 * Builds a hold-to-talk bar: a Compose Box whose pointerInput runs pressToTalkGesture once per
 * gesture. A press starts recording on the first down and tracks the finger's offset from that
 * down point. Once the finger passes the touch slop, the gesture asks the caller whether its
 * window position lies in a cancel zone. On release it finishes the recording with that cancel
 * flag. The button stores the box's window origin and the armed-cancel flag in remembered state,
 * and passes rememberUpdatedState holders so the long-lived pointer coroutine reads the current
 * flags and callbacks. Parent touch interception is switched off for each press and switched back
 * on in a finally block and on effect disposal.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.rememberListenBondColors
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChanged

/**
 * If the box is disabled or busy at the down, this returns without consuming anything and calls no
 * callback. Otherwise it calls onPressStateChanged(true), then onCancellationChanged(false, 0, 0),
 * then onStartRecording. Once the try is entered, onFinishRecording is called once: by a release,
 * or as cancelled by the finally block.
 */
internal suspend fun AwaitPointerEventScope.pressToTalkGesture(
    requestDisallowIntercept: (Boolean) -> Unit,
    voiceGestureTouchSlopPx: Float,
    haptics: HapticFeedback,
    latestEnabled: State<Boolean>,
    latestBusy: State<Boolean>,
    surfaceWindowOrigin: MutableState<Offset>,
    cancelFeedbackArmed: MutableState<Boolean>,
    latestOnPressStateChanged: State<(Boolean) -> Unit>,
    latestOnCancellationChanged: State<(Boolean, Float, Float) -> Unit>,
    latestOnStartRecording: State<() -> Unit>,
    latestShouldCancelAtRawPosition: State<(Float, Float) -> Boolean>,
    latestOnFinishRecording: State<(Boolean) -> Unit>
) {
    // The Initial pass lets this handler see the down before child handlers do. requireUnconsumed
    // = false means a down that something else already consumed still starts a press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!latestEnabled.value || latestBusy.value) {
        return
    }
    // The window origin is read once, at the down, and every raw position below is built from it.
    // For example, origin (100, 800) and a down at local (30, 20) give raw (130, 820).
    val downWindowOrigin = surfaceWindowOrigin.value
    val downRawX = downWindowOrigin.x + down.position.x
    val downRawY = downWindowOrigin.y + down.position.y
    var lastLocalX = down.position.x
    var lastLocalY = down.position.y
    var dx = 0f
    var dy = 0f
    var outside = false
    var finished = false
    // Keeps a scrolling parent from taking over the touch while recording. The finally block
    // undoes this.
    requestDisallowIntercept(true)
    down.consume()
    logVoiceGesture(
        "down " +
            "rawX=$downRawX rawY=$downRawY localX=$lastLocalX localY=$lastLocalY " +
            "enabled=${latestEnabled.value} touchSlop=$voiceGestureTouchSlopPx"
    )
    // Clears any leftover cancel arming from an earlier press before the press-state and cancel
    // callbacks report the start.
    cancelFeedbackArmed.value = false
    latestOnPressStateChanged.value(true)
    latestOnCancellationChanged.value(false, 0f, 0f)
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    latestOnStartRecording.value()

    // An interrupted gesture still finishes the recording as cancelled.
    try {
        // The loop is left only by the break on release, or by an exception or cancellation, which
        // the finally block handles.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Prefers the change for the pointer that went down and falls back to any change.
            // Events that carry no changes are skipped.
            val change = event.changes.firstOrNull { it.id == down.id }
                ?: event.changes.firstOrNull()
                ?: continue
            lastLocalX = change.position.x
            lastLocalY = change.position.y
            dx = lastLocalX - down.position.x
            dy = lastLocalY - down.position.y
            val rawX = downWindowOrigin.x + lastLocalX
            val rawY = downWindowOrigin.y + lastLocalY
            // A negative slop is clamped to 0, so then any movement at all counts as having left
            // the slop.
            val cancelThreshold = voiceGestureTouchSlopPx.coerceAtLeast(0f)
            // Squared distances avoid a square root. For example, slop 8 gives a threshold of 64,
            // and dx = 6, dy = 6 gives 72, so the cancel zone is evaluated.
            val distanceSquared = dx * dx + dy * dy
            // The cancel zone is only evaluated once the finger has left the touch slop.
            val cancelByZone = if (distanceSquared > cancelThreshold * cancelThreshold) {
                latestShouldCancelAtRawPosition.value(rawX, rawY)
            } else {
                false
            }
            // Both branches only log; the cancel decision is already in cancelByZone.
            if (distanceSquared <= cancelThreshold * cancelThreshold) {
                logVoiceGesture(
                    "hit_test " +
                        "rawX=$rawX rawY=$rawY dx=$dx dy=$dy distSq=$distanceSquared " +
                        "slop=$cancelThreshold " +
                        "cancel=false " +
                        "reason=touch_slop"
                )
            } else {
                logVoiceGesture(
                    "hit_test " +
                        "rawX=$rawX rawY=$rawY dx=$dx dy=$dy distSq=$distanceSquared " +
                        "slop=$cancelThreshold " +
                        "cancel=$cancelByZone " +
                        "reason=zone_eval"
                )
            }
            // outside is used only to log zone changes, and only events where the finger actually
            // moved update it.
            if (change.positionChanged()) {
                val inside = !cancelByZone
                logVoiceGesture(
                    "move " +
                        "rawX=$rawX rawY=$rawY localX=$lastLocalX localY=$lastLocalY " +
                        "dx=$dx dy=$dy inside=$inside outside=$cancelByZone"
                )
                if (cancelByZone != outside) {
                    outside = cancelByZone
                    logVoiceGesture("zone_change outside=$outside dx=$dx dy=$dy")
                }
            }
            // The haptic fires only on entering the cancel zone. Leaving the zone disarms it
            // silently, and staying inside does not fire again.
            if (cancelByZone != cancelFeedbackArmed.value) {
                cancelFeedbackArmed.value = cancelByZone
                if (cancelByZone) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            }
            // Called on every event, so the caller gets the current offset and cancel state even
            // when the position has not changed.
            latestOnCancellationChanged.value(cancelByZone, dx, dy)
            // Consuming moves and the release keeps other handlers from reacting to this pointer.
            if (change.positionChanged() || change.changedToUpIgnoreConsumed()) {
                change.consume()
            }
            // A release inside the cancel zone finishes with true (cancel); a release anywhere
            // else finishes with false.
            if (change.changedToUpIgnoreConsumed()) {
                logVoiceGesture(
                    "up " +
                        "rawX=$rawX rawY=$rawY localX=$lastLocalX localY=$lastLocalY " +
                        "dx=$dx dy=$dy " +
                        "cancel=$cancelByZone"
                )
                finished = true
                // Resetting before onFinishRecording means the press and cancel states are already
                // back at rest when the finish callback runs.
                resetPressFeedback(cancelFeedbackArmed, latestOnPressStateChanged, latestOnCancellationChanged)
                latestOnFinishRecording.value(cancelByZone)
                break
            }
        }
    } finally {
        // Runs both after a normal release and when the gesture is interrupted, so the parent
        // never stays blocked from intercepting.
        requestDisallowIntercept(false)
        // Reached when the loop ended without a release, for example when the pointer coroutine
        // was cancelled. The recording is then finished as cancelled.
        if (!finished) {
            logVoiceGesture(
                "cancel " +
                    "rawX=${downWindowOrigin.x + lastLocalX} rawY=${downWindowOrigin.y + lastLocalY} " +
                    "localX=$lastLocalX localY=$lastLocalY " +
                    "dx=$dx dy=$dy reason=pointer_input_interrupted"
            )
            resetPressFeedback(cancelFeedbackArmed, latestOnPressStateChanged, latestOnCancellationChanged)
            latestOnFinishRecording.value(true)
        }
    }
}

/** Ends a press: the cancel feedback disarms and the press and cancel states go back to rest. */
private fun resetPressFeedback(
    cancelFeedbackArmed: MutableState<Boolean>,
    latestOnPressStateChanged: State<(Boolean) -> Unit>,
    latestOnCancellationChanged: State<(Boolean, Float, Float) -> Unit>,
) {
    cancelFeedbackArmed.value = false
    latestOnCancellationChanged.value(false, 0f, 0f)
    latestOnPressStateChanged.value(false)
}

/** The hold-to-talk bar of voice mode: holding records, releasing sends, releasing on the HUD cancels. */
@Composable
internal fun PressToTalkButton(
    enabled: Boolean,
    busy: Boolean,
    pressing: Boolean,
    shouldCancelAtRawPosition: (Float, Float) -> Boolean,
    onPressStateChanged: (Boolean) -> Unit,
    onCancellationChanged: (Boolean, Float, Float) -> Unit,
    onStartRecording: () -> Unit,
    onFinishRecording: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    val haptics = LocalHapticFeedback.current
    val view = LocalView.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // onGloballyPositioned updates this with the box's window position, and the gesture reads it
    // at each down.
    val surfaceWindowOrigin = remember { mutableStateOf(Offset.Zero) }
    val cancelFeedbackArmed = remember { mutableStateOf(false) }
    // pointerInput(Unit) is never restarted, so these holders are how the running gesture sees the
    // enabled and busy values and callbacks from the latest composition.
    val latestEnabled = rememberUpdatedState(enabled)
    val latestBusy = rememberUpdatedState(busy)
    val latestOnPressStateChanged = rememberUpdatedState(onPressStateChanged)
    val latestOnCancellationChanged = rememberUpdatedState(onCancellationChanged)
    val latestOnStartRecording = rememberUpdatedState(onStartRecording)
    val latestShouldCancel = rememberUpdatedState(shouldCancelAtRawPosition)
    val latestOnFinishRecording = rememberUpdatedState(onFinishRecording)
    // Does nothing when the view has no parent.
    val requestDisallowIntercept: (Boolean) -> Unit = { view.parent?.requestDisallowInterceptTouchEvent(it) }
    // Keyed on the view, so leaving composition or a change of view re-allows parent interception.
    DisposableEffect(view) { PressToTalkDisposable(requestDisallowIntercept) }
    // The background and label follow the pressing parameter, which comes from the caller and not
    // from the gesture's own state.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (pressing) colors.accentSoft else colors.inputFill)
            .onGloballyPositioned { surfaceWindowOrigin.value = it.positionInWindow() }
            .pointerInput(Unit) {
                // awaitEachGesture runs one press per gesture and starts the next one after it
                // ends. A press that returned early at the down still waits for the pointers to
                // lift.
                awaitEachGesture {
                    pressToTalkGesture(
                        requestDisallowIntercept, touchSlop, haptics, latestEnabled, latestBusy, surfaceWindowOrigin,
                        cancelFeedbackArmed, latestOnPressStateChanged, latestOnCancellationChanged, latestOnStartRecording,
                        latestShouldCancel, latestOnFinishRecording,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(text = if (pressing) "松开发送" else "按住说话", color = colors.textPrimary, style = MaterialTheme.typography.labelLarge)
    }
}
