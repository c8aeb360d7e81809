/*
 * Turns a call UI state into what the connection surface shows: a phase, a progress step from 1 to
 * 3, a label, detail text and a busy flag. A terminal reason wins first, then a non-blank action
 * error, then the call status. The joined case is split further by whether the room is active and
 * whether a counterpart connection time is set.
 */
package com.pelvania.mobile.call

fun resolveNativeCallConnectionPresentation(state: NativeCallUiState): NativeCallConnectionPresentation {
    val status = state.callState?.status
    // Messages that are blank or only whitespace become null, so they fall through to the status
    // branches instead of showing an empty error.
    val errorMessage = state.actionErrorMessage?.trim()?.takeIf { it.isNotEmpty() }

    if (state.terminalReason != null) {
        return NativeCallConnectionPresentation(
            phase = NativeCallConnectionPhase.TERMINAL,
            progressStep = 3,
            label = "通话已结束",
            detail = state.message,
            busy = false,
        )
    }

    // An error keeps the step of the current status; for example, a joined call with a failed
    // action still shows step 2.
    if (errorMessage != null) {
        return NativeCallConnectionPresentation(
            phase = NativeCallConnectionPhase.ERROR,
            progressStep = progressStepForStatus(status),
            label = "通话需要处理",
            detail = errorMessage,
            busy = false,
        )
    }

    // Any status not listed, including null and the default idle, is shown as ended.
    return when (status) {
        "incoming" -> NativeCallConnectionPresentation(
            phase = NativeCallConnectionPhase.INVITATION,
            progressStep = 1,
            label = "收到来电邀请",
            detail = state.message,
            busy = state.actionInFlight,
        )
        "outgoing" -> NativeCallConnectionPresentation(
            phase = NativeCallConnectionPhase.INVITATION,
            progressStep = 1,
            label = "等待接听",
            detail = state.message,
            busy = true,
        )
        "connecting" -> NativeCallConnectionPresentation(
            phase = if (state.roomActive) NativeCallConnectionPhase.WAITING_FOR_COUNTERPART else NativeCallConnectionPhase.JOINING,
            progressStep = 2,
            label = if (state.roomActive) "等待对方加入" else "正在接通",
            detail = state.message,
            busy = true,
        )
        "joined" -> when {
            // A joined call with a recorded counterpart but no active room is treated as
            // recovering a dropped room.
            !state.roomActive && hasCounterpartConnection(state) -> NativeCallConnectionPresentation(
                phase = NativeCallConnectionPhase.RECOVERING,
                progressStep = 2,
                label = "正在恢复",
                detail = state.message,
                busy = true,
            )
            // Connected needs both an active room and a counterpart time; without a counterpart, a
            // joined call waits whether or not the room is active.
            state.roomActive && hasCounterpartConnection(state) -> NativeCallConnectionPresentation(
                phase = NativeCallConnectionPhase.CONNECTED,
                progressStep = 3,
                label = "通话中",
                detail = state.message,
                busy = false,
            )
            else -> NativeCallConnectionPresentation(
                phase = NativeCallConnectionPhase.WAITING_FOR_COUNTERPART,
                progressStep = 2,
                label = "等待对方加入",
                detail = state.message,
                busy = true,
            )
        }
        else -> NativeCallConnectionPresentation(
            phase = NativeCallConnectionPhase.TERMINAL,
            progressStep = 3,
            label = "通话已结束",
            detail = state.message,
            busy = false,
        )
    }
}

private fun progressStepForStatus(status: String?): Int {
    return when (status) {
        "incoming", "outgoing" -> 1
        "connecting", "joined" -> 2
        else -> 3
    }
}

/**
 * A missing call state, or a connection time of zero or below, counts as no counterpart
 * connection.
 */
private fun hasCounterpartConnection(state: NativeCallUiState): Boolean {
    return (state.callState?.counterpartConnectedAtEpochMs ?: 0L) > 0L
}
