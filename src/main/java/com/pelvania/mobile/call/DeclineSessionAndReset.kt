package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * State is reset only after the decline returns. If it throws, the current state stays.
 */
internal suspend fun NativeCallViewModel.declineSessionAndReset(session: NativeAuthSessionSnapshot) {
    repository.decline(session)
    _state.value = snapshotState(
        coReadingSession = null,
        showVideoSurface = false,
        highlightedLineIndex = 0,
    )
}
