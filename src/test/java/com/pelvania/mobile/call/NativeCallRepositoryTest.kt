package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.auth.NativeRtcContext
import com.pelvania.mobile.auth.NativeRtcScope
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NativeCallRepositoryTest {
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1:9", accessToken = "a", refreshToken = "r", accountId = "me",
        endpointId = "e1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
        rawJson = "{}", sessionId = "s1", installationId = "i1",
    )
    private var stored: NativeCallState? = null
    private val calls = mutableListOf<String>()

    private fun server(id: String, status: String) = NativeCallSession(
        id = id, spaceId = "space", initiatorAccountId = "peer", mediaMode = "video", status = status,
        rtcRoomId = "room", createdAt = "", updatedAt = "",
        rtcContext = NativeRtcContext("livekit", "ws://127.0.0.1:9", "room", "room", "me", "tok", "", NativeRtcScope("me", "e1", "space", id)),
    )

    private val repository = NativeCallRepository(
        stateReader = { stored },
        stateSaver = { stored = it },
        leaveCall = { calls += "rtc-leave" },
        setMicrophoneEnabledCall = { calls += "mic:$it" },
        createCall = { _, space, mode, _ -> calls += "create:$space:$mode"; server("c1", "ringing") },
        acceptCall = { _, id -> calls += "accept:$id"; server(id, "accepted") },
        rejectCall = { _, id -> calls += "reject:$id"; server(id, "rejected") },
        joinCall = { _, id -> server(id, "joined") },
        leaveCallOnServer = { _, id -> calls += "server-leave:$id"; server(id, "ended") },
        joinRtc = { request -> calls += "join-rtc:${request.roomName}:${request.accessToken}"; NativeRtcJoinResult(roomName = request.roomName) },
        startForegroundCall = { calls += "foreground" },
    )

    private fun incoming() = repository.recordIncomingCall(
        callSessionId = "c2", mediaMode = "voice", coReadingSessionId = null, accountId = "me", spaceId = "space",
        actionNonce = "n", callCreatedAtEpochMs = System.currentTimeMillis(), actionDeadlineEpochMs = null,
        canonicalVersion = 1L, authSessionId = "s1", authScopeFingerprint = requireNotNull(session.nativeSessionScopeFingerprint()),
        privacyMode = null, notificationPolicy = null,
    )

    @Test
    fun startOutgoingCreatesTheCallOnTheServer() = runBlocking {
        val state = repository.startOutgoing(session, "space", "video")
        assertEquals(listOf("create:space:video"), calls)
        assertEquals("outgoing", state.status)
        assertEquals("c1", stored?.callSessionId)
    }

    @Test
    fun acceptJoinsTheRoomWithTheServerRtcContext() = runBlocking {
        incoming()
        val state = repository.accept(session, "c2")
        assertEquals(listOf("accept:c2", "join-rtc:room:tok", "foreground"), calls)
        assertEquals("connecting", state.status)
    }

    @Test
    fun declineRejectsOnTheServerAndEndsTheCall() = runBlocking {
        incoming()
        val state = repository.decline(session, "c2")
        assertEquals(listOf("reject:c2"), calls)
        assertEquals("left", state.status)
    }

    @Test
    fun muteReachesRtcAndLeaveEndsTheCallOnServerAndRoom() = runBlocking {
        stored = NativeCallState(callSessionId = "c3", status = "joined", accountId = "me", spaceId = "space", authSessionId = "s1")
        assertFalse(repository.setMicrophoneEnabled(false).microphoneEnabled)
        repository.leave(session)
        assertEquals(listOf("mic:false", "server-leave:c3", "rtc-leave"), calls)
        assertEquals("left", stored?.status)
    }
}
