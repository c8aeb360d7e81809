/*
 * Exercises NativeCallViewModel with a real NativeCallRepository. Its server calls go through the
 * loopback server's API client, its room, microphone, speaker, camera and foreground hooks only
 * append to rtc, and its saved state lives in stored. Each test seeds state through incoming() or
 * joined(), runs one action, and waits for the returned Job by pumping the main looper. It then
 * checks the formatted requests, the rtc log and the view state. The two co-reading tests add a
 * CoReadingRepository built from lambdas.
 */
package com.pelvania.mobile.call

import android.os.Looper
import com.pelvania.mobile.auth.NativeCoReadingCanonicalFullContent
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import com.pelvania.mobile.chat.CoReadingAudioArchivePlan
import com.pelvania.mobile.chat.CoReadingAudioRecorder
import com.pelvania.mobile.chat.CoReadingRepository
import com.pelvania.mobile.chat.NoopCoReadingDraftStore
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call screen's actions through NativeCallViewModel, its repository and the API client, against a loopback server. */
private const val NOW = "2026-12-16T00:00:00Z"

@RunWith(RobolectricTestRunner::class)
class NativeCallViewModelTest {
    /**
     * Log of the room-side hooks in call order, as strings such as "mic:false" or "join:room:tok".
     */
    private val rtc = mutableListOf<String>()
    /**
     * The repository's reader and saver share this field. joined() writes it directly, and the
     * hang-up test reads "left" back from it.
     */
    private var stored: NativeCallState? = null

    /**
     * The id comes from the segment after call-sessions. A create POST has no such segment, so its
     * answer uses c1.
     */
    private val server = LoopbackBackend { r ->
        val id = Regex("call-sessions/([^/]+)/").find(r.path)?.groupValues?.get(1) ?: "c1"
        // Worked example: ".../c2/accept" answers "accepted", while a create, whose last segment
        // is call-sessions, answers "ringing". Every answer carries roomName "room" and
        // accessToken "tok", which is why joins log "join:room:tok".
        val status = mapOf("accept" to "accepted", "reject" to "rejected", "leave" to "ended", "join" to "joined")[r.path.substringAfterLast('/')] ?: "ringing"
        """{"id":"$id","spaceId":"space","initiatorAccountId":"peer","mediaMode":"video","status":"$status","rtcRoomId":"room",
            "createdAt":"$NOW","updatedAt":"$NOW","rtcContext":{"provider":"livekit","serverUrl":"ws://localhost:9","roomId":"room","roomName":"room",
            "participantIdentity":"me","accessToken":"tok","tokenExpiresAt":"$NOW","scope":{"accountId":"me","endpointId":"e1","spaceId":"space","callSessionId":"$id"}}}"""
    }
    /**
     * Worked example: POST .../call-sessions/c2/accept becomes "POST /c2/accept <body>". A create
     * path ends at /call-sessions, so substringAfter gives "" and ifEmpty keeps the whole path for
     * the regex in the video-call test.
     */
    private val requests get() = server.requests.map { "${it.method} ${it.path.substringAfter("/call-sessions").ifEmpty { it.path }} ${it.body}" }
    private val session = server.session
    private val api = server.apiClient
    /**
     * createCall drops its fourth argument. setSpeakerEnabledCall logs and returns the value it
     * was given.
     */
    private val repository = NativeCallRepository(
        stateReader = { stored },
        stateSaver = { stored = it },
        leaveCall = { rtc += "leave" },
        setMicrophoneEnabledCall = { rtc += "mic:$it" },
        setSpeakerEnabledCall = { rtc += "speaker:$it"; it },
        switchCameraCall = { rtc += "switch-camera" },
        createCall = { s, space, mode, _ -> api.createCallSession(s, space, mode) },
        acceptCall = api::acceptCallSession,
        rejectCall = api::rejectCallSession,
        joinCall = api::joinCallSession,
        leaveCallOnServer = api::leaveCallSession,
        joinRtc = { request -> rtc += "join:${request.roomName}:${request.accessToken}"; NativeRtcJoinResult(roomName = request.roomName) },
        startForegroundCall = { rtc += "foreground" },
    )
    /**
     * Recorder that records nothing: every stop or build returns null and isRecording() is always
     * false.
     */
    private val recorder = object : CoReadingAudioRecorder {
        override suspend fun start(sessionKey: String, startLineIndex: Int) = Unit
        override suspend fun stop(archivePlan: CoReadingAudioArchivePlan?): NativeCoReadingRecordedClip? = null
        override suspend fun cancel() = Unit
        override suspend fun buildCombinedClip(): NativeCoReadingRecordedClip? = null
        override suspend fun stopForOwner(ownerKey: String, archivePlan: CoReadingAudioArchivePlan?): NativeCoReadingRecordedClip? = null
        override suspend fun cancelForOwner(ownerKey: String) = Unit
        override suspend fun buildCombinedClipForOwner(ownerKey: String): NativeCoReadingRecordedClip? = null
        override fun isRecording() = false
    }
    /**
     * The counterpart is shown as 小雨. The trailing { "space" } is left out in the unbound test,
     * where starting a call is refused.
     */
    private val vm = NativeCallViewModel(
        repository, null, recorder, { NativeCallCounterpartPresentation("小雨", null) }, NoopCoReadingDraftStore, { "space" },
    )

    @After
    fun stop() = server.close()

    /**
     * Polls until the job completes or 10 s pass, idling the main looper each turn so main-thread
     * work can run. A null job or a timeout returns silently, leaving the following assertions to
     * catch it.
     */
    private fun Job?.await() {
        val deadline = System.currentTimeMillis() + 10_000
        while (this != null && !isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Records an incoming voice call c2 scoped to the test session. requireNotNull fails at once
     * if the session has no scope fingerprint.
     */
    private fun incoming() = repository.recordIncomingCall(
        callSessionId = "c2", mediaMode = "voice", coReadingSessionId = null, accountId = "me", spaceId = "space",
        actionNonce = "n", callCreatedAtEpochMs = System.currentTimeMillis(), actionDeadlineEpochMs = null,
        canonicalVersion = 1L, authSessionId = "s1", authScopeFingerprint = requireNotNull(session.nativeSessionScopeFingerprint()),
        privacyMode = null, notificationPolicy = null,
    )

    /**
     * Writes a joined state for id straight into stored without any request, so only the action
     * under test reaches the server.
     */
    private fun joined(id: String) {
        stored = NativeCallState(callSessionId = id, status = "joined", cameraEnabled = true, accountId = "me", spaceId = "space",
            authSessionId = "s1", authScopeFingerprint = session.nativeSessionScopeFingerprint())
    }

    @Test
    fun startingAVideoCallCreatesItInTheSpaceAndShowsTheCallingScreen() {
        vm.start(session, "video", null).await()
        assertTrue(requests.single(), requests.single().matches(Regex("POST /.*spaces/space/call-sessions .*\"mediaMode\":\"video\".*")))
        // The error message is passed as the assertion message, so a failure shows why the call
        // did not reach outgoing.
        assertEquals(vm.state.value.actionErrorMessage, "outgoing", vm.state.value.callState?.status)
        assertEquals("正在呼叫...", vm.state.value.title)
        assertEquals("小雨", vm.state.value.counterpartDisplayName)
    }

    @Test
    fun answeringAcceptsOnTheServerJoinsTheRoomAndStartsTheForegroundCall() {
        incoming()
        vm.accept(session).await()
        // take(2) drops the bodies so that only method and relative path are compared: accept
        // comes before join.
        assertEquals(listOf("POST /c2/accept", "POST /c2/join"), requests.map { it.split(' ').take(2).joinToString(" ") })
        // Speaker entries are filtered out, so only the order of the room join and the foreground
        // start is checked.
        assertEquals(listOf("join:room:tok", "foreground"), rtc.filter { !it.startsWith("speaker") })
        assertEquals("joined", vm.state.value.callState?.status)
    }

    @Test
    fun decliningRejectsOnTheServerAndClosesTheScreen() {
        incoming()
        vm.decline(session).await()
        assertTrue(requests.single().startsWith("POST /c2/reject "))
        // shouldPresent false means the call screen is closed.
        assertEquals(vm.state.value.actionErrorMessage, false, vm.state.value.shouldPresent)
    }

    @Test
    fun hangingUpLeavesOnTheServerAndTheRoom() {
        joined("c3")
        vm.leave(session).await()
        assertTrue(requests.single().startsWith("POST /c3/leave "))
        assertEquals(listOf("leave"), rtc)
        // "left" reaches stored through the repository's stateSaver.
        assertEquals("left", stored?.status)
    }

    @Test
    fun muteSpeakerAndCameraSwitchReachTheRoom() {
        joined("c3")
        // Each toggle is awaited before the next, which fixes the order of the rtc log. Starting
        // from the joined state, the microphone turns off and the speaker turns on.
        vm.toggleMicrophone().await()
        vm.toggleSpeaker().await()
        vm.rotateCamera().await()
        assertEquals(listOf("mic:false", "speaker:true", "switch-camera"), rtc)
        assertEquals(false, vm.state.value.callState?.microphoneEnabled)
        assertEquals(true, vm.state.value.callState?.speakerEnabled)
    }

    @Test
    fun afterAnUnexpectedDisconnectTheCallJoinsItsRoomAgain() {
        joined("c3")
        // On a state already joined, resuming posts a new join and joins the room again.
        vm.resumeIfNeeded(session).await()
        assertTrue(vm.state.value.actionErrorMessage + requests, requests.single().startsWith("POST /c3/join "))
        assertEquals(listOf("join:room:tok", "foreground"), rtc.filter { !it.startsWith("speaker") })
    }

    @Test
    fun aFailedInviteShowsItsErrorAndRetryingStartsItAgain() {
        // With failures at 1, the first create fails; the retry's create is the second of the two
        // requests counted below.
        server.failures = 1
        vm.start(session, "voice", "attempt-1").await()
        assertTrue(vm.state.value.actionErrorMessage != null && vm.state.value.shouldPresent)
        // The error is cleared first, so any message seen after the retry belongs to the retry.
        vm.clearInviteError()
        assertNull(vm.state.value.actionErrorMessage)
        vm.retryInvite().await()
        assertEquals(vm.state.value.actionErrorMessage, "outgoing", vm.state.value.callState?.status)
        assertEquals(2, requests.size)
    }

    @Test
    fun aCallWithoutABoundSpaceIsNotStarted() {
        // Built without the trailing lambda. The start is refused with the bind-first message and
        // nothing is sent.
        val unbound = NativeCallViewModel(repository, null, recorder, { NativeCallCounterpartPresentation(null, null) }, NoopCoReadingDraftStore)
        unbound.start(session, "voice", null).await()
        assertEquals("请先完成关系绑定后再发起通话。", unbound.state.value.actionErrorMessage)
        assertTrue(requests.isEmpty())
    }

    @Test
    fun coReadingSpeedChangesSyncTheSharedSessionAndARetryKeepsItsIdempotencyKey() {
        val canonical = NativeCoReadingCanonicalSession(
            id = "r1", spaceId = "space", actorAccountId = "me", mode = "together_read", status = "recording",
            contentId = "p1", callSessionId = "c3", revision = 4,
        )
        // The segments are given out of order (index 2, then 1). poemLines below expects them
        // sorted by index.
        val content = NativeCoReadingCanonicalFullContent(
            id = "p1", title = "静夜思", author = "李白",
            segments = listOf(NativeCoReadingCanonicalSegment("g2", 2, "疑是地上霜"), NativeCoReadingCanonicalSegment("g1", 1, "床前明月光")),
        )
        val controls = mutableListOf<String>()
        // Makes only the first control sync throw IOException, so the second call is the retry.
        var failControl = true
        val coReading = CoReadingRepository(
            currentSessionReader = { session }, sessionSaver = {}, currentSpaceIdReader = { "space" }, refreshSessionCall = { it },
            refreshCardCall = { _, _, _ -> error("unused") }, createCardCall = { _, _, _ -> error("unused") },
            createSessionCall = { _, _, _ -> error("unused") },
            getSessionContentCall = { _, _ -> NativeCoReadingCanonicalSessionContentResponse(canonical, content) },
            createUploadIntentCall = { _, _, _, _, _, _ -> error("unused") }, uploadMediaBytesCall = { _, _, _, _ -> },
            completeUploadIntentCall = { _, _ -> },
            syncControlCanonicalCall = { _, id, action, _, _, speed, revision, key ->
                controls += "$id:$action:$speed:$revision:$key"
                if (failControl) { failControl = false; throw java.io.IOException("offline") }
                NativeCoReadingCanonicalSessionMutationResponse(canonical.copy(scrollSpeed = speed ?: 1.0, revision = 5))
            },
        )
        val vm = NativeCallViewModel(repository, coReading, recorder, { NativeCallCounterpartPresentation() }, NoopCoReadingDraftStore)
        // Loads the session through getSessionContentCall, blocking because presentCoReadingInvite
        // takes the loaded value.
        vm.presentCoReadingInvite(kotlinx.coroutines.runBlocking { coReading.getSession("r1") })
        assertEquals(listOf("床前明月光", "疑是地上霜"), vm.state.value.coReadingSession?.poemLines)
        vm.setCoReadingScrollSpeed(1.2f).await()
        // The failed sync surfaces this message instead of changing the speed.
        assertEquals("共读速度暂时无法调整。", vm.state.value.actionErrorMessage)
        vm.setCoReadingScrollSpeed(1.2f).await()
        assertEquals(1.2, vm.state.value.coReadingSession?.scrollSpeed)
        assertEquals(2, controls.size)
        assertTrue(controls[0], controls[0].startsWith("r1:set_scroll_speed:1.2:4:android-co-reading-control-"))
        // Both attempts logged the same string, so the retry keeps revision 4 and reuses the first
        // attempt's idempotency key. The float 1.2f arrives as 1.2.
        assertEquals(controls[0], controls[1])
    }

    @Test
    fun anEarlierSpeedChangeAnsweredLastDoesNotReplaceTheLaterOne() {
        val canonical = NativeCoReadingCanonicalSession(
            id = "r1", spaceId = "space", actorAccountId = "me", mode = "together_read", status = "recording", contentId = "p1", callSessionId = "c3", revision = 4,
        )
        val content = NativeCoReadingCanonicalFullContent(id = "p1", title = "静夜思", author = "李白", segments = listOf(NativeCoReadingCanonicalSegment("g1", 1, "床前明月光")))
        // Holds the 0.8 sync until completed, so the later 1.2 request is answered first.
        val slow = CompletableDeferred<Unit>()
        val coReading = CoReadingRepository(
            currentSessionReader = { session }, sessionSaver = {}, currentSpaceIdReader = { "space" }, refreshSessionCall = { it },
            refreshCardCall = { _, _, _ -> error("unused") }, createCardCall = { _, _, _ -> error("unused") },
            createSessionCall = { _, _, _ -> error("unused") },
            getSessionContentCall = { _, _ -> NativeCoReadingCanonicalSessionContentResponse(canonical, content) },
            createUploadIntentCall = { _, _, _, _, _, _ -> error("unused") }, uploadMediaBytesCall = { _, _, _, _ -> },
            completeUploadIntentCall = { _, _ -> },
            syncControlCanonicalCall = { _, _, _, _, _, speed, _, _ ->
                if (speed == 0.8) slow.await()
                NativeCoReadingCanonicalSessionMutationResponse(canonical.copy(scrollSpeed = speed ?: 1.0))
            },
        )
        val vm = NativeCallViewModel(repository, coReading, recorder, { NativeCallCounterpartPresentation() }, NoopCoReadingDraftStore)
        vm.presentCoReadingInvite(kotlinx.coroutines.runBlocking { coReading.getSession("r1") })
        // Not awaited: this job stays suspended on slow while the 1.2 change runs to completion.
        val earlier = vm.setCoReadingScrollSpeed(0.8f)
        vm.setCoReadingScrollSpeed(1.2f).await()
        slow.complete(Unit)
        earlier.await()
        // The 0.8 answer arrives last but does not replace the 1.2 already shown.
        assertEquals(1.2, vm.state.value.coReadingSession?.scrollSpeed)
    }
}
