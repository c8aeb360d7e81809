/*
 * Presents a call the server already created for a together reading as this device's outgoing
 * invite. The repository call comes first, then a check that the returned state names the same
 * call and co-reading session; only after that is the linked session shown with its cursor line
 * highlighted. A mismatch throws, so the caller's launchAction shows the message and the previous
 * session stays on screen.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSession

internal suspend fun NativeCallViewModel.startCoReadingCallInvite(
    session: NativeAuthSessionSnapshot,
    resolvedCallSessionId: String,
    linkedSession: NativeCoReadingSession,
    normalizedSpaceId: String,
) {
    val state = repository.presentServerCreatedCoReadingInvite(
        session,
        resolvedCallSessionId,
        linkedSession.id,
        normalizedSpaceId,
    )
    // The presented call must still point at the same call and co-reading session.
    check(
        state.callSessionId?.trim() == resolvedCallSessionId &&
            state.coReadingSessionId?.trim() == linkedSession.id.trim()
    ) { "共读通话状态已变化，请返回后重试。" }
    _state.value = snapshotState(
        coReadingSession = linkedSession,
        highlightedLineIndex = linkedSession.cursorLineIndex,
    )
}
