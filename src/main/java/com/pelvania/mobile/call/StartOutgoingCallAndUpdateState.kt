/*
 * Starts an outgoing call through the repository, then resets the view state to a plain call with
 * no co-reading session, video or recording.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun NativeCallViewModel.startOutgoingCallAndUpdateState(
    session: NativeAuthSessionSnapshot,
    spaceId: String,
    mediaMode: String,
    nativeCallAttemptId: String,
) {
    repository.startOutgoing(
        session = session,
        spaceId = spaceId,
        mediaMode = mediaMode,
        nativeCallAttemptId = nativeCallAttemptId,
    )
    // Reached only if startOutgoing does not throw.
    _state.value = snapshotState(
        coReadingSession = null,
        showVideoSurface = false,
        recording = false,
        highlightedLineIndex = 0,
    )
}
