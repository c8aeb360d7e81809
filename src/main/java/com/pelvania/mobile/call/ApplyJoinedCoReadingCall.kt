/*
 * Joins a co-reading call and publishes the resulting view state. The repository join runs first,
 * and a non-active result switches to the dismissed leave state. Otherwise the room is marked
 * ready, and then the persisted co-reading session is looked up, with cancellation rethrown rather
 * than swallowed.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSession
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

private suspend fun NativeCallViewModel.applyJoinedCoReadingCall(
  snapshot: NativeAuthSessionSnapshot,
  callSessionId: String,
  linkedSession: NativeCoReadingSession,
  scope: CoroutineScope,
) {
  val joinedState = repository.join(snapshot, callSessionId, linkedSession.spaceId)
  if (!isActiveNativeCallState(joinedState)) {
    _state.value = dismissedLeaveState()
    return
  }
  repository.markLocalRoomReady()
  // A failed lookup or a missing restored session falls back to the linked session.
  val restoredSession = runCatching { coReadingRepository?.getSessionByCallSession(callSessionId) }
    .onFailure { if (it is CancellationException) throw it }.getOrNull()
    ?.let { persistedSession -> restorePersistedCoReadingCoverage(persistedSession) }
    ?: linkedSession
  _state.value = snapshotState(
    coReadingSession = restoredSession,
    actionErrorMessage = null,
    recordingStartLineIndex = restoredSession.cursorLineIndex,
    highlightedLineIndex = restoredSession.cursorLineIndex,
  )
}
