/*
 * Turns a tap into one of three outcomes picked by shared state: cancel a running countdown,
 * toggle an ongoing recording, or start a new countdown.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class RecordingTapAction(
    private val onCancelRecordingCountdown: (() -> Unit)?,
    private val recording: Boolean,
    private val isActiveSurface: Boolean,
    private val onToggleRecording: (Int) -> Unit,
    private val onStartRecordingCountdown: (() -> Unit)?,
    private val countdownValue: MutableState<Int?>,
    private val lifecycleCountdownCancelRequested: MutableState<Boolean>,
    private val displayedLineIndex: MutableState<Int>,
) : () -> Unit {
        override fun invoke() {
            if (countdownValue.value != null) {
                // A tap during the countdown cancels it
                lifecycleCountdownCancelRequested.value = true
                // Clearing the countdown lets the next tap reach the recording or start branch.
                countdownValue.value = null
                onCancelRecordingCountdown?.invoke()
            } else if (recording) {
                // Off the active surface, a tap during recording does nothing.
                if (isActiveSurface) {
                    onToggleRecording(displayedLineIndex.value)
                }
            } else {
                // Resets the flag left by an earlier cancel before this countdown begins.
                lifecycleCountdownCancelRequested.value = false
                if (onStartRecordingCountdown != null) {
                    onStartRecordingCountdown.invoke()
                } else {
                    // Without a handler, run the local countdown from 3
                    countdownValue.value = 3
                }
            }
        }
    }
