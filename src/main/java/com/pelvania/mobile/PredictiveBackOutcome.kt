package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallUiState
import com.pelvania.mobile.call.isVideoCallExperience

/** What a completed back gesture does while the call screen is presented. */
internal enum class PredictiveBackOutcome {
    DegradeToAudio,
    Cancel,
    Decline,
    HangUpOrMinimize,
    None,
}

/**
 * An incoming call is declined and an outgoing one cancelled; a live video call drops to audio,
 * and a live voice call is minimized. A shown outcome or error leaves back to the shell.
 */
internal fun NativeCallUiState.predictiveBackOutcome(): PredictiveBackOutcome = when (callState?.status) {
    "incoming" -> PredictiveBackOutcome.Decline
    "outgoing" -> PredictiveBackOutcome.Cancel
    "connecting", "joined" ->
        if (callState.isVideoCallExperience()) PredictiveBackOutcome.DegradeToAudio else PredictiveBackOutcome.HangUpOrMinimize
    else -> PredictiveBackOutcome.None
}
