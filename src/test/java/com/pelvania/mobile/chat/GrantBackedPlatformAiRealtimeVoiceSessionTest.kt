/*
 * Drives one text-to-speech turn of the grant-backed voice session over a real
 * `NativeSessionAiRealtimeTransport` with a fake HTTP function and a fake socket. The HTTP
 * function records the grant request and returns a granted `tts_synthesize` grant. The socket
 * records every text frame, answers an `input_text` frame with four audio bytes and a completed
 * event, and counts down a latch when the session closes it. The test sends padded text, waits for
 * that close, and then checks the grant request, the frame order and that no failure event was
 * raised.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.platform.sdk.core.PlatformEnvironmentManifest
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformWebSocketListener
import com.platform.sdk.core.PlatformWebSocketSession
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrantBackedPlatformAiRealtimeVoiceSessionTest {
    private val config = PlatformSdkConfig.builder()
        .productId("pelvania").clientId("pelvania-android").appId("pelvania-app").installationId("install-0001")
        .environment(
            PlatformEnvironmentManifest.builder().environment("staging")
                .bffBaseUrl(URI("https://bff.test")).accountBaseUrl(URI("https://account.test"))
                .realtimeBaseUrl(URI("wss://rt.test")).contractVersion("2026-01").build(),
        )
        .build()

    @Test
    fun replyIsSpokenThroughATtsGrantAndItsSocket() {
        val requests = CopyOnWriteArrayList<PlatformRequest>()
        val frames = CopyOnWriteArrayList<String>()
        // The socket's `close` is the signal that the turn has ended, and every assertion waits on
        // this latch, for at most 10 seconds.
        val closed = CountDownLatch(1)
        val grantBody = """{"request_id":"req-12345678","status":"granted","capability_code":"tts_synthesize",
            "ai_grant":{"access_token":"grant-token","expires_at":"2026-12-16T10:00:00Z","websocket_path":"/realtime/v1/t1",
            "protocol_version":"1","limits":{"max_session_seconds":60,"max_frame_bytes":3200,"idle_timeout_seconds":15,"max_text_characters":4096}}}"""
        // The transport takes the SDK config, the session token, the HTTP function and the socket
        // factory. Both fakes append to thread-safe lists because the session may call them off
        // the test thread.
        val transport = NativeSessionAiRealtimeTransport(config, "session-token", { request -> requests += request; PlatformResponse(200, grantBody) }) { _, listener: PlatformWebSocketListener ->
            object : PlatformWebSocketSession {
                override fun sendText(text: String): Boolean {
                    frames += text
                    // The socket replies only to the frame carrying the input text, so the start
                    // frame alone produces no audio.
                    if (text.contains("input_text")) {
                        listener.onBinary(ByteArray(4))
                        listener.onText("""{"type":"completed","session_id":"s1","status":"succeeded","finished_at":"2026-12-16T10:00:01Z"}""")
                    }
                    return true
                }
                override fun sendBinary(bytes: ByteArray) = true
                override fun close(code: Int, reason: String) = closed.countDown()
                override fun cancel() = Unit
            }
        }
        // Its `endpointId` is what the grant request must send as `device_id`, as checked below.
        val snapshot = NativeAuthSessionSnapshot(
            baseUrl = "https://api.test", accessToken = "session-token", refreshToken = "refresh", accountId = "account-1",
            endpointId = "endpoint-1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
        )
        val events = CopyOnWriteArrayList<AiRealtimeVoiceEvent>()
        // The fixed request id matches the `request_id` in `grantBody`.
        val session = GrantBackedPlatformAiRealtimeVoiceSession(
            conversation = AiChatConversationState("space-1", "conversation-1", emptyList()),
            currentSessionReader = { snapshot },
            clientFactory = { transport },
            audioPlayer = PlatformPcmAudioPlayer(RuntimeEnvironment.getApplication()),
            sessionMode = PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH,
            requestIdFactory = { "req-12345678" },
            onEvent = { events += it },
        )

        // The text is padded with spaces, and the second frame must carry it trimmed.
        session.sendText("  你好  ")

        assertTrue(closed.await(10, TimeUnit.SECONDS))
        // Exactly one HTTP call, the grant request, is made for the turn.
        assertTrue(requests.single().body().contains("\"capability_code\":\"tts_synthesize\""))
        assertEquals("endpoint-1", Regex("\"device_id\":\"([^\"]+)\"").find(requests.single().body())?.groupValues?.get(1))
        // The start frame must come first and the text frame second.
        assertTrue(frames[0].contains("\"type\":\"start\""))
        assertTrue(frames[1].contains("\"text\":\"你好\""))
        assertTrue(events.none { it is AiRealtimeVoiceEvent.Failed })
        session.stop()
    }
}
