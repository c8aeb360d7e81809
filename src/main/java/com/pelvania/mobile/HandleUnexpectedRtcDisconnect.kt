/*
 * After a backoff delay, resumes the call and nudges the realtime controller if the call still
 * looks live but has no active room.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.delay

internal suspend fun MainActivity.handleUnexpectedRtcDisconnect(nextAttempt: Int, session: NativeAuthSessionSnapshot) {
  // The first retry waits 1.8 seconds, and every later attempt waits 3.2 seconds.
  delay(if (nextAttempt == 1) 1_800L else 3_200L)
  // No call state is known while the repository has not been set up yet.
  val repository = try {
    nativeCallRepository
  } catch (error: UninitializedPropertyAccessException) {
    null
  }
  val state = if (repository != null) repository.readState() ?: callStateStore.read() else null
  // A call counts as ended unless its status is connecting or joined.
  val callAlreadyEnded = state == null || (state.status != "connecting" && state.status != "joined")
  if (callAlreadyEnded || (nativeCallRepository?.hasActiveRoom() == true)) return
  rtcRecoveryAttemptCount = nextAttempt
  nativeCallViewModel.resumeIfNeeded(session)
  nativeCallRealtimeController.nudge()
}
