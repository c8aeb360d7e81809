/*
 * Unit-tests `NativeSessionAiRealtimeTransport` without Android, using a fake HTTP function that
 * records each request and answers with a fixed status and body, and a fake socket factory that
 * records socket requests and sent text frames. The tests cover the realtime grant call and the
 * opening of a socket from that grant, the rejection of grants that are not granted or carry
 * unknown fields, the passing on of HTTP error status, and an LLM text turn posted to the requests
 * endpoint.
 */
package com.pelvania.mobile.chat

import com.platform.sdk.ai.AiLlmMessage
import com.platform.sdk.ai.AiRealtimeSessionListener
import com.platform.sdk.ai.AiRequest
import com.platform.sdk.ai.RealtimeGrantRequest
import com.platform.sdk.ai.RealtimeServerEvent
import com.platform.sdk.ai.RealtimeSessionOptions
import com.platform.sdk.core.PlatformEnvironmentManifest
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformSdkException
import com.platform.sdk.core.PlatformWebSocketRequest
import com.platform.sdk.core.PlatformWebSocketSession
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeSessionAiRealtimeTransportTest {
    private val config = PlatformSdkConfig.builder()
        .productId("pelvania").clientId("pelvania-android").appId("pelvania-app").installationId("install-0001")
        .environment(
            PlatformEnvironmentManifest.builder().environment("staging")
                .bffBaseUrl(URI("https://bff.test")).accountBaseUrl(URI("https://account.test"))
                .realtimeBaseUrl(URI("wss://rt.test")).contractVersion("2026-01").build(),
        )
        .build()
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test, even when
     * one test builds several transports.
     */
    private val requests = mutableListOf<PlatformRequest>()
    /**
     * The request id doubles as the idempotency key, which the grant call must send as its header.
     */
    private val grantRequest = RealtimeGrantRequest.builder()
        .sceneCode("pelvania_private_chat_realtime_voice").deviceId("endpoint-1")
        .requestId("req-12345678").idempotencyKey("req-12345678").capabilityCode("asr_stream")
        .options(RealtimeSessionOptions.builder().audioFormat("pcm_s16le").sampleRateHz(16000).build())
        .build()
    /**
     * The grant limits are parsed from here, for example `max_frame_bytes` 3200 becomes
     * `maxFrameBytes` 3200L.
     */
    private val grantBody = """{"request_id":"req-12345678","status":"granted","capability_code":"asr_stream",
        "ai_grant":{"access_token":"grant-token","expires_at":"2026-12-16T10:00:00Z","websocket_path":"/realtime/v1/s1",
        "protocol_version":"1","limits":{"max_session_seconds":60,"max_frame_bytes":3200,"idle_timeout_seconds":15}}}"""

    /**
     * The lists default to fresh empty ones for tests that never inspect socket traffic.
     */
    private fun transport(body: String, status: Int = 200, socketRequests: MutableList<PlatformWebSocketRequest> = mutableListOf(), sent: MutableList<String> = mutableListOf()) =
        NativeSessionAiRealtimeTransport(config, "session-token", { request -> requests += request; PlatformResponse(status, body) }) { request, _ ->
            socketRequests += request
            object : PlatformWebSocketSession {
                override fun sendText(text: String): Boolean = sent.add(text)
                override fun sendBinary(bytes: ByteArray) = true
                override fun close(code: Int, reason: String) = Unit
                override fun cancel() = Unit
            }
        }

    @Test
    fun grantIsRequestedWithTheSessionTokenAndOpensTheGrantSocket() {
        val socketRequests = mutableListOf<PlatformWebSocketRequest>()
        val sent = mutableListOf<String>()
        val transport = transport(grantBody, socketRequests = socketRequests, sent = sent)
        val grant = transport.requestGrant(grantRequest)

        val request = requests.single()
        assertEquals("POST", request.method())
        // The grant URL is the BFF base plus "/mobile/v1/products/", the product id "pelvania" and
        // "/ai/realtime-grants".
        assertEquals(URI("https://bff.test/mobile/v1/products/pelvania/ai/realtime-grants"), request.uri())
        // The grant call is authorised with the session token, while the socket later uses the
        // grant's own token.
        assertEquals("Bearer session-token", request.headers()["Authorization"])
        assertEquals("req-12345678", request.headers()["Idempotency-Key"])
        assertTrue(request.body().contains("\"capability_code\":\"asr_stream\""))
        assertEquals("grant-token", grant.accessToken)
        assertEquals(3200L, grant.maxFrameBytes)

        val session = transport.openSession(grant, object : AiRealtimeSessionListener {
            override fun onOpen() = Unit
            override fun onEvent(event: RealtimeServerEvent) = Unit
            override fun onAudio(audio: ByteArray) = Unit
            override fun onFailure(error: Throwable) = Unit
            override fun onClosed(code: Int, reason: String) = Unit
        })
        assertEquals(URI("wss://rt.test/realtime/v1/s1"), socketRequests.single().uri())
        assertEquals("Bearer grant-token", socketRequests.single().headers()["Authorization"])
        session.start()
        // `single()` also proves that opening the session sent no text frame: only `start()` sends
        // the start frame.
        assertTrue(sent.single().contains("\"type\":\"start\""))
    }

    @Test
    fun grantThatIsNotGrantedOrHasExtraFieldsIsInvalid() {
        // One body changes the status to "denied", and the other adds an unknown field "extra"
        // ahead of the status. Both must fail with the code INVALID_AI_GRANT.
        val denied = grantBody.replace("\"granted\"", "\"denied\"")
        val extra = grantBody.replace("\"status\"", "\"extra\":1,\"status\"")
        for (body in listOf(denied, extra)) {
            val error = assertThrows(PlatformSdkException::class.java) { transport(body).requestGrant(grantRequest) }
            assertEquals("INVALID_AI_GRANT", error.code())
        }
        // An HTTP 503 with an empty object body surfaces as an SDK exception that carries the
        // status code 503.
        assertEquals(503, assertThrows(PlatformSdkException::class.java) { transport("{}", 503).requestGrant(grantRequest) }.statusCode())
    }

    @Test
    fun textTurnIsPostedAsLlmChatAndReturnsTheReply() {
        val messages = listOf(AiLlmMessage.of("user", "hello"))
        val request = AiRequest.llmMessages("pelvania_private_chat", "endpoint-1", "req-12345678", "req-12345678", messages)
        // A succeeded `llm_chat` response must yield its `result.text` as the reply.
        val reply = transport("""{"request_id":"req-12345678","status":"succeeded","capability_code":"llm_chat","result":{"text":"hi there"}}""")
            .requestLlm(request, messages)

        assertEquals("hi there", reply)
        assertEquals(URI("https://bff.test/mobile/v1/products/pelvania/ai/requests"), requests.single().uri())
        // The messages are serialised as role and content objects in the request body.
        assertTrue(requests.single().body().contains("\"messages\":[{\"role\":\"user\",\"content\":\"hello\"}]"))
    }
}
