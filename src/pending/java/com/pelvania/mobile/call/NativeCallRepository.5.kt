package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class NativeCallRepository(
    private val clock: () -> Long
) {
    private var localRoomReady = false

    /**
     * Presents a co-reading call invite that the server has already created. An active call only gets
     * the co-reading session attached; otherwise a new outgoing voice call state is stored.
     */
    fun presentServerCreatedCoReadingInvite(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        coReadingSessionId: String,
        spaceId: String
    ): NativeCallState {
        val normalizedAuthScopeFingerprint = requireAuthScopeFingerprint(session)
        val normalizedSessionId = normalizeCallSessionId(callSessionId)
        // Blank or whitespace-only ids fail here, before any invite operation is started.
        val normalizedCoReadingSessionId = coReadingSessionId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("共读会话尚未关联通话邀请，请返回后重试。")
        val normalizedSpaceId = spaceId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("关系空间不可用，无法打开共读通话。")
        val ownerKey = session.sessionId?.trim()?.takeIf { it.isNotEmpty() }
        var operation = beginServerCreatedInviteOperation(
            session = session,
            callSessionId = normalizedSessionId,
            coReadingSessionId = normalizedCoReadingSessionId,
            spaceId = normalizedSpaceId,
            expectedAuthSessionId = ownerKey,
            expectedAuthScopeFingerprint = normalizedAuthScopeFingerprint
        )
        val generation = operation.generation
        val previousState = operation.currentState
        if (isCallLifecycleActive(previousState)) {
            val attachedState = checkNotNull(previousState).copy(
                coReadingSessionId = normalizedCoReadingSessionId,
                updatedAtMs = clock()
            )
            // The save is gated on the generation captured when this operation began, and only the
            // co-reading session and timestamp change here; a false result throws instead of
            // returning the unsaved copy.
            check(saveLifecycleStateIfCurrent(attachedState, generation, durable = true, ownerKey)) {
                "共读通话状态已变化，请返回后重试。"
            }
            return attachedState
        }
        // Cleared before the new call state is built, and stays cleared even if the save below
        // throws.
        localRoomReady = false
        val state = NativeCallState(
            callSessionId = normalizedSessionId,
            coReadingSessionId = normalizedCoReadingSessionId,
            mode = "voice",
            direction = "outgoing",
            micEnabled = true,
            speakerEnabled = false,
            micSoftMuted = true,
            updatedAtMs = clock(),
            ownerKey = session.accountId,
            spaceId = normalizedSpaceId,
            authSessionId = ownerKey,
            authScopeFingerprint = normalizedAuthScopeFingerprint
        )
        // This path uses the transition-allowing save because it replaces a non-active state with
        // a new call, unlike the attach-only save above.
        check(saveLifecycleStateAllowingCallTransition(state, generation, durable = true, ownerKey)) {
            "共读通话状态已变化，请返回后重试。"
        }
        return state
    }
}
