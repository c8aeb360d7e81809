/*
 * Applies an auth session snapshot to the call view model. The repository accepts the snapshot
 * first, and the result decides between dismissing the call and rebuilding the visible state.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun NativeCallViewModel.acceptSnapshot(session: NativeAuthSessionSnapshot) {
    val state = repository.accept(session)
    // An inactive result replaces the state and returns before the local room is marked ready.
    if (!isActiveNativeCallState(state)) {
        _state.value = dismissedLeaveState()
        return
    }
    repository.markLocalRoomReady()
    // Fall back to the session already shown when none is linked to the call.
    val coReadingSession = hydrateLinkedCoReadingSessionForState(repository.readState(), true)
        ?: _state.value.coReadingSession
    // Recording is always reset to off. Both line indexes jump to the session cursor when a
    // session exists, and otherwise keep their current values.
    _state.value = snapshotState(
        coReadingSession = coReadingSession,
        showVideoSurface = _state.value.showVideoSurface,
        recording = false,
        recordingStartLineIndex = if (coReadingSession != null) coReadingSession.cursorLineIndex else _state.value.recordingStartLineIndex,
        highlightedLineIndex = if (coReadingSession != null) coReadingSession.cursorLineIndex else _state.value.highlightedLineIndex
    )
}
