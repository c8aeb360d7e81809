/*
 * Checks the AI SDK clients against lambdas standing in for the HTTP and WebSocket transports: a
 * plain LLM request, failing and mismatched replies, and a realtime grant followed by a socket
 * session. Each transport lambda records what the client sends and returns a fixed reply, so
 * asserts inspect the outgoing request instead of a server. The config and attestation provider
 * are shared by all tests; the provider returns "att-" plus the operation name, which lets a
 * header show which operation the client attested.
 */
package com.platform.sdk.ai

import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformJson
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformSdkException
import com.platform.sdk.core.PlatformWebSocketClient
import com.platform.sdk.core.PlatformWebSocketListener
import com.platform.sdk.core.PlatformWebSocketSession
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AiClientsTest {
    /**
     * The base URLs set here are what the asserts expect at the start of each request and socket
     * URI.
     */
    private val config = PlatformSdkConfig.builder()
        .productId("pelvania").clientId("pelvania-android").appId("pelvania-android")
        .installationId("install-0001")
        .bffBaseUrl(URI.create("https://bff.test"))
        .realtimeBaseUrl(URI.create("wss://rt.test"))
        .build()
    /**
     * Echoing the operation lets the attestation header prove which operation the client asked
     * for.
     */
    private val attestation = PlatformAppAttestationProvider { "att-${it.operation()}" }
    /**
     * The request id req-00001 is what replies must echo; the idempotency key is expected back as
     * a header.
     */
    private val request = AiRequest.llmMessages("scene", "device", "req-00001", "key-00001", listOf(AiLlmMessage.of("user", "hello")))

    @Test
    fun llmRequestReachesTheProductAiEndpointAndReturnsItsResult() {
        var sent: PlatformRequest? = null
        // Stores the request the client built so the test can inspect it after the call returns.
        val http = PlatformHttpClient {
            sent = it
            PlatformResponse(200, """{"request_id":"req-00001","status":"succeeded","capability_code":"llm_chat","result":{"text":"hi"}}""")
        }

        // The token lambda's "tok" is expected as a Bearer Authorization header.
        assertEquals("hi", AiRequestClient(config, http, { "tok" }, attestation).request(request).text())
        val post = sent!!
        assertEquals("POST", post.method())
        assertEquals("https://bff.test/mobile/v1/products/pelvania/ai/requests", post.uri().toString())
        assertEquals("Bearer tok", post.headers()["Authorization"])
        assertEquals("att-ai.request", post.headers()["X-Platform-App-Attestation"])
        assertEquals("key-00001", post.headers()["Idempotency-Key"])
        // The messages sit under payload in the body; single() also asserts that exactly one
        // message was sent.
        val message = PlatformJson.objectArray(PlatformJson.requiredObject(post.body(), "payload"), "messages").single()
        assertEquals("hello", PlatformJson.requiredString(message, "content"))
    }

    @Test
    fun errorEnvelopeAndForeignResponseFail() {
        // A 402 with an error envelope becomes an AiRequestException carrying the envelope's code
        // and depletion policy.
        val denied = assertThrows(AiRequestException::class.java) {
            AiRequestClient(config, {
                PlatformResponse(402, """{"error":{"code":"QUOTA_EXHAUSTED","message":"no quota","depletion_policy":"deny"},"request_id":"req-00001"}""")
            }, { "tok" }, attestation).request(request)
        }
        assertEquals("QUOTA_EXHAUSTED", denied.code())
        assertEquals("deny", denied.depletionPolicy())
        // Status 200 is not enough: a reply whose request_id differs from req-00001 is rejected as
        // INVALID_AI_RESPONSE.
        val foreign = assertThrows(PlatformSdkException::class.java) {
            AiRequestClient(config, {
                PlatformResponse(200, """{"request_id":"req-99999","status":"succeeded","capability_code":"llm_chat","result":{"text":"hi"}}""")
            }, { "tok" }, attestation).request(request)
        }
        assertEquals("INVALID_AI_RESPONSE", foreign.code())
    }

    @Test
    fun realtimeGrantOpensTheSocketAndTheSessionSendsItsFrames() {
        val grantBody = """{"status":"granted","request_id":"req-00001","capability_code":"tts_synthesize","ai_grant":{"access_token":"grant-token",
            "expires_at":"2026-12-16T10:00:00Z","websocket_path":"/v1/realtime","protocol_version":"1",
            "limits":{"max_session_seconds":60,"max_frame_bytes":4096,"idle_timeout_seconds":10,"max_text_characters":100}}}"""
        // 201 is accepted as a successful grant.
        val client = AiRealtimeClient(config, { PlatformResponse(201, grantBody) }, { "tok" }, attestation)
        val grant = client.requestGrant(
            RealtimeGrantRequest.builder().sceneCode("voice").deviceId("device").requestId("req-00001").idempotencyKey("req-00001")
                .capabilityCode("tts_synthesize").options(RealtimeSessionOptions.builder().sampleRateHz(24_000).build()).build(),
        )
        val frames = mutableListOf<String>()
        var closed = false
        // The client hands its listener to the socket lambda; keeping it lets the test play the
        // server by calling onText and onBinary.
        lateinit var server: PlatformWebSocketListener
        val sockets = PlatformWebSocketClient { socketRequest, listener ->
            assertEquals("wss://rt.test/v1/realtime", socketRequest.uri().toString())
            assertEquals("Bearer grant-token", socketRequest.headers()["Authorization"])
            server = listener
            // Text frames are appended to frames, binary sends report false, and close only sets
            // closed.
            object : PlatformWebSocketSession {
                override fun sendText(text: String) = frames.add(text)
                override fun sendBinary(bytes: ByteArray) = false
                override fun close(code: Int, reason: String) { closed = true }
                override fun cancel() = Unit
            }
        }
        val events = mutableListOf<String>()
        val audioSizes = mutableListOf<Int>()
        // Failures are recorded as "failure" in events, so any failure makes the event list assert
        // fail.
        val session = client.openSession(grant, sockets, object : AiRealtimeSessionListener {
            override fun onOpen() = Unit
            override fun onEvent(event: RealtimeServerEvent) { events += event.type() }
            override fun onAudio(audio: ByteArray) { audioSizes += audio.size }
            override fun onFailure(error: Throwable) { events += "failure" }
            override fun onClosed(code: Int, reason: String) = Unit
        })

        // session_started arrives before start() is called, and the listener still receives it.
        server.onText("""{"type":"session_started","session_id":"s1","capability_code":"tts_synthesize","started_at":"2026-12-16T10:00:00Z"}""")
        // start() sends the "start" frame, which is why frames[0] is checked for that type.
        session.start()
        session.sendInputText(0, "hello", true)
        // A binary frame goes to onAudio, not onEvent, so the 4 bytes show in audioSizes and not
        // in events.
        server.onBinary(ByteArray(4))
        // After "completed", the asserts below expect the socket closed and no further input
        // accepted.
        server.onText("""{"type":"completed","session_id":"s1","status":"succeeded","finished_at":"2026-12-16T10:00:01Z"}""")

        assertEquals(listOf("session_started", "completed"), events)
        assertEquals(listOf(4), audioSizes)
        assertEquals("start", PlatformJson.requiredString(frames[0], "type"))
        assertEquals("hello", PlatformJson.requiredString(frames[1], "text"))
        assertTrue(closed)
        // Once the session has completed, sending more input throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { session.sendInputText(1, "more", true) }
    }
}
