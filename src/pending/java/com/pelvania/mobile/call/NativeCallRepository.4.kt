package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import java.util.UUID

class NativeCallRepository(
  private val stateReader: () -> NativeCallState?,
  private val roomActiveReader: () -> Boolean,
  private val createCall: suspend (NativeAuthSessionSnapshot, String, String, String?) -> NativeCallSession,
  private val clock: () -> Long,
) {
  private var lifecycleGeneration = 0L
  private var localRoomReady = false
  private val lifecycleLock = Any()

  fun recordIncomingCall(
    callSessionId: String,
    mediaMode: String?,
    coReadingSessionId: String?,
    accountId: String?,
    spaceId: String?,
    actionNonce: String?,
    callCreatedAtEpochMs: Long?,
    actionDeadlineEpochMs: Long?,
    canonicalVersion: Long?,
    authSessionId: String?,
    authScopeFingerprint: String,
    privacyMode: String?,
    notificationPolicy: String?,
  ): NativeCallState {
    // A blank fingerprint throws before any stored state is read.
    require(authScopeFingerprint.isNotBlank()) { "Call auth scope fingerprint is required." }
    val callId = normalizeCallSessionId(callSessionId)
    val coReadingId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() }
    val existing = stateReader()
    // Same-session updates carry a server version: a missing or lower version is stale. A record
    // for a different call never replaces a joined/connecting one while its room is active.
    val existingSessionId = existing?.callSessionId?.trim().orEmpty()
    // A null, zero or negative version is treated as 0, meaning unversioned.
    val incomingVersion = canonicalVersion?.takeIf { it > 0L } ?: 0L
    if (
      existing != null && existingSessionId == callId && existing.canonicalVersion > 0L &&
        (incomingVersion == 0L || incomingVersion < existing.canonicalVersion)
    ) {
      return existing
    }
    // A call already left stays left when the same session is delivered again.
    if (existing != null && existing.status == "left" && existingSessionId == callId) return existing
    if (existing != null && existingSessionId == callId) {
      when (existing.status) {
        "joined", "connecting" -> return existing
        "incoming", "outgoing" -> Unit
      }
    } else if (
      existing != null &&
        (existing.status == "joined" || existing.status == "connecting")
    ) {
      // A different call may replace a joined or connecting one only once its room is no longer
      // active.
      if (roomActiveReader()) return existing
    }
    // The generation is taken only after every early return, so a rejected record never starts a
    // lifecycle operation.
    val generation = beginLifecycleOperation()
    val resolvedMediaMode =
      mediaMode?.trim()?.takeIf { it.isNotEmpty() }
        ?: existing?.mediaMode?.takeIf { it.isNotBlank() }
        ?: "voice"
    val now = clock()
    val sameSession = existingSessionId == callId
    val sameSessionNewerVersion = sameSession && incomingVersion > (existing?.canonicalVersion ?: 0L)
    // Same session and same version keeps the stored nonce. A newer version prefers the incoming
    // nonce and falls back to the stored one. A different call uses the incoming nonce or a fresh
    // UUID.
    val resolvedActionNonce =
      (if (sameSession && !sameSessionNewerVersion) existing?.actionNonce?.trim()?.takeIf { it.isNotEmpty() } else null)
        ?: actionNonce?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (sameSession) existing?.actionNonce?.trim()?.takeIf { it.isNotEmpty() }
          else UUID.randomUUID().toString()
    // Priority: explicit deadline, then one derived from the creation time, then the inherited
    // deadline, then one derived from now. Non-positive values count as absent.
    val resolvedDeadline = actionDeadlineEpochMs?.takeIf { it > 0L }
      ?: callCreatedAtEpochMs?.takeIf { it > 0L }?.incomingCallActionDeadlineFrom()
      // Inherit the previous deadline while the same incoming call keeps its version.
      ?: existing?.actionDeadlineEpochMs?.takeIf { sameSession && !sameSessionNewerVersion && it > 0L }
      ?: now.incomingCallActionDeadlineFrom()
    val state =
      NativeCallState(
        callSessionId = callId,
        coReadingSessionId = coReadingId ?: if (sameSession) existing?.coReadingSessionId else null,
        mediaMode = resolvedMediaMode,
        status = "incoming",
        microphoneEnabled = existing?.microphoneEnabled ?: true,
        cameraEnabled =
          if (sameSession) existing?.cameraEnabled ?: defaultCameraEnabled(resolvedMediaMode)
          else defaultCameraEnabled(resolvedMediaMode),
        speakerEnabled = existing?.speakerEnabled ?: defaultSpeakerEnabled(resolvedMediaMode),
        updatedAtEpochMs = now,
        // A refresh of the same incoming session keeps its presentation time.
        incomingPresentedAtEpochMs =
          if (sameSession && existing?.status == "incoming") {
            existing.incomingPresentedAtEpochMs
          } else {
            0L
          },
        accountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.accountId else null,
        spaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.spaceId else null,
        authSessionId = authSessionId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.authSessionId else null,
        authScopeFingerprint =
          authScopeFingerprint.trim().takeIf { it.isNotEmpty() }
            ?: if (sameSession) existing?.authScopeFingerprint else null,
        nativeCallAttemptId = if (sameSession) existing?.nativeCallAttemptId else null,
        privacyMode = privacyMode?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.privacyMode else null,
        notificationPolicy =
          notificationPolicy?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (sameSession) existing?.notificationPolicy else null,
        actionNonce = resolvedActionNonce,
        canonicalVersion =
          if (incomingVersion > 0L) {
            // An unversioned record for a different call resets the version to 0.
            incomingVersion
          } else if (sameSession) {
            existing?.canonicalVersion ?: 0L
          } else {
            0L
          },
        actionDeadlineEpochMs = resolvedDeadline,
      )
    // When the save is refused, the stored state is returned instead of the one built here.
    if (!saveLifecycleStateAllowingCallTransition(state, generation, true, authSessionId)) {
      return currentStateOrIdle()
    }
    synchronized(lifecycleLock) {
      // A newer lifecycle operation took over while saving.
      if (generation != lifecycleGeneration) return currentStateOrIdle()
      // A newly recorded incoming call is not yet backed by a ready local room.
      localRoomReady = false
    }
    return state
  }

  fun markTerminalState(): NativeCallState? {
    // The generation is taken before reading, so any in-flight operation is superseded even when
    // nothing is stored and null is returned.
    val generation = beginLifecycleOperation()
    val existing = stateReader() ?: return null
    val terminalState = existing.copy(status = "left", updatedAtEpochMs = clock())
    if (!saveLifecycleStateIfCurrent(terminalState, generation, true)) return currentStateOrIdle()
    synchronized(lifecycleLock) {
      if (generation != lifecycleGeneration) return currentStateOrIdle()
      localRoomReady = false
    }
    return terminalState
  }

  fun expireIncomingCallIfMatches(
    callSessionId: String,
    expectedAuthSessionId: String? = null,
    nowEpochMs: Long = clock(),
  ): NativeCallState? {
    val currentState = stateReader() ?: return null
    val targetCallSessionId = callSessionId.trim()
    if (currentState.status != "incoming" ||
      currentState.callSessionId?.trim() != targetCallSessionId
    ) {
      return currentState
    }
    val isExpired = currentState.isIncomingCallActionExpired(nowEpochMs)
    if (!isExpired) return currentState
    if (
      !stateMatchesExpectedAuthSession(currentState, expectedAuthSessionId) ||
        !isExpectedAuthSessionCurrent(expectedAuthSessionId)
    ) {
      return currentState
    }

    // The generation is taken only after status, id, expiry and auth-session checks all pass. Any
    // failed check returns the state unchanged.
    val generation = beginLifecycleOperation()
    val expiredState = buildLeftState(currentState)
    if (
      !saveLifecycleStateIfCurrent(
        expiredState,
        generation,
        true,
        expectedAuthSessionId,
      )
    ) {
      return currentStateOrIdle()
    }
    return expiredState
  }

  fun markIncomingPresented(
    callSessionId: String? = readState()?.callSessionId,
    presentedAtEpochMs: Long = clock(),
  ): NativeCallState? {
    val current = stateReader() ?: return null
    val id = callSessionId?.trim().orEmpty()
    if (current.status != "incoming" || id.isEmpty() || current.callSessionId?.trim() != id) {
      return current
    }
    // The first presentation time wins, which makes repeated calls no-ops.
    if (current.incomingPresentedAtEpochMs > 0L) return current
    val presented = current.copy(
      incomingPresentedAtEpochMs = if (presentedAtEpochMs > 0L) presentedAtEpochMs else clock(),
      updatedAtEpochMs = clock(),
    )
    // This reuses the current generation rather than starting a new one, so marking presentation
    // never supersedes an operation already in flight.
    if (!saveLifecycleStateIfCurrent(presented, currentLifecycleGeneration(), true)) return currentStateOrIdle()
    return presented
  }

  suspend fun startOutgoing(
    session: NativeAuthSessionSnapshot,
    spaceId: String,
    mediaMode: String,
    coReadingSessionId: String? = null,
    nativeCallAttemptId: String? = null,
  ): NativeCallState {
    val authScopeFingerprint = requireAuthScopeFingerprint(session)
    val generation = beginLifecycleOperation()
    localRoomReady = false
    // A blank space id fails before any server call is made.
    val safeSpaceId =
      spaceId.trim().takeIf { it.isNotEmpty() }
        ?: error("请先完成关系绑定，再发起通话。")
    val safeMediaMode = mediaMode.trim().ifEmpty { "voice" }
    val safeCoReadingSessionId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() }
    // The generation was captured before this suspending request, so an operation started while it
    // runs makes the save below fail.
    val created = createCall(session, safeSpaceId, safeMediaMode, safeCoReadingSessionId)
    // A non-blank media mode from the server overrides the requested one.
    val resolvedMediaMode = created.mediaMode.takeIf { it.isNotBlank() } ?: safeMediaMode
    val createdState =
      NativeCallState(
        callSessionId = created.id,
        coReadingSessionId = safeCoReadingSessionId,
        mediaMode = resolvedMediaMode,
        status = "outgoing",
        microphoneEnabled = true,
        cameraEnabled = defaultCameraEnabled(resolvedMediaMode),
        speakerEnabled = defaultSpeakerEnabled(resolvedMediaMode),
        updatedAtEpochMs = clock(),
        accountId = session.accountId,
        spaceId = safeSpaceId,
        authSessionId = session.sessionId?.trim()?.takeIf { it.isNotEmpty() },
        authScopeFingerprint = authScopeFingerprint,
        nativeCallAttemptId = nativeCallAttemptId?.trim()?.takeIf { it.isNotEmpty() },
      )
    if (!saveLifecycleStateAllowingCallTransition(createdState, generation)) {
      // The server call already exists at this point, so losing the save hands it to cleanup
      // instead of leaving it unreferenced.
      cleanupServerSessionAfterStaleOperation(session, created.id, true)
      return currentStateOrIdle()
    }
    return createdState
  }

}
