package backend

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** The largest realtime frame that a voice grant allows. */
private const val MAX_FRAME_BYTES = 65536

/**
 * AI chat with the pet, a plain stand-in for the AI model behind the product BFF: a text turn is
 * answered with a reply computed from the last user message; a realtime grant opens the socket
 * `wss://<origin>/realtime/ai/sessions/{id}`, where speech recognition gives a final transcript for
 * every two seconds of PCM it was sent (its length in seconds) and TTS answers each text with PCM (a tone as long as the
 * text). Only the event shapes RealtimeServerEvent accepts are sent. Each answered text turn (a voice
 * transcript's turn too) records its use in the wallet through [CommerceArea.consume].
 */
class AiArea(private val backend: Backend) : Area {
    private class Grant(val id: String, val token: String, val accountId: String, val capability: String)

    private val grants = mutableMapOf<String, Grant>()

    override fun register(routes: Routes) {
        routes.post("/mobile/v1/products/pelvania/ai/requests") { call ->
            call.accountId
            val said = call.obj("payload")["messages"]!!.jsonArray.last { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }
                .jsonObject["content"]!!.jsonPrimitive.content.replace(Regex("\\p{Cntrl}+"), " ").trim()
            val heard = said.codePointCount(0, said.length)
            // The turn's use, as many credits as the characters it heard (the count its reply states).
            backend.area<CommerceArea>().consume(call.accountId, call.string("capability_code"), heard.toLong())
            json("request_id" to call.string("request_id"), "status" to "succeeded", "capability_code" to call.string("capability_code"),
                "result" to json("text" to "我听到你说「${said.take(200)}」，共${heard}个字。我在这儿陪着你。"))
        }
        routes.post("/mobile/v1/products/pelvania/ai/realtime-grants") { call ->
            val grant = Grant(UUID.randomUUID().toString(), Backend.randomToken(40), call.accountId, call.string("capability_code"))
            grants[grant.token] = grant
            json("request_id" to call.string("request_id"), "status" to "granted", "capability_code" to grant.capability,
                "ai_grant" to json("access_token" to grant.token, "expires_at" to now().plusSeconds(300).toString(),
                    "websocket_path" to "/ai/sessions/${grant.id}", "protocol_version" to "v1",
                    "limits" to json("max_session_seconds" to 120, "max_frame_bytes" to MAX_FRAME_BYTES, "idle_timeout_seconds" to 30)))
        }
        routes.socket("/realtime/ai/sessions/{id}") { call ->
            val grant = grants[call.headers["Authorization"]?.removePrefix("Bearer ")]?.takeIf { it.id == call.params["id"] }
                ?: fail(401, "UNAUTHORIZED", "no grant for this socket")
            session(grant)
        }
    }

    private fun session(grant: Grant) = object : WebSocketListener() {
        var audioBytes = 0L
        var pending = 0L
        var sequence = 0L

        /** One recognised utterance, computed from the audio it spans. */
        fun WebSocket.utterance() {
            val tenths = pending / 3200
            event("type" to "transcript_final", "sequence" to ++sequence, "text" to "我说了${tenths / 10}.${tenths % 10}秒的话", "final" to true)
            pending = 0
        }

        fun WebSocket.complete() {
            event("type" to "completed", "session_id" to grant.id, "status" to "succeeded", "finished_at" to now().toString())
            close(1000, "completed")
        }

        fun WebSocket.event(vararg pairs: Pair<String, Any?>) = send(json(*pairs).toString())

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            when (message["type"]?.jsonPrimitive?.content) {
                "start" -> webSocket.event("type" to "session_started", "session_id" to grant.id,
                    "capability_code" to grant.capability, "started_at" to now().toString())
                "input_text" -> {
                    // In frames within the grant's max_frame_bytes.
                    tone((message["text"] as JsonPrimitive).content.length * 1600).let { pcm -> (0 until pcm.size step MAX_FRAME_BYTES).forEach { webSocket.send(pcm.substring(it, minOf(pcm.size, it + MAX_FRAME_BYTES))) } }
                    if (message["final"]?.jsonPrimitive?.content == "true") webSocket.complete()
                }
                "stop" -> {
                    val tenths = audioBytes / 3200
                    webSocket.event("type" to "usage", "audio_seconds" to "${tenths / 10}.${tenths % 10}", "billable_units" to (tenths + 9) / 10)
                    webSocket.complete()
                }
                else -> webSocket.event("type" to "error", "code" to "INVALID_MESSAGE", "message" to "unknown message", "retryable" to false)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioBytes += bytes.size
            pending += bytes.size
            // An utterance ends after every two seconds of speech (16 kHz, 16-bit mono).
            if (grant.capability == "asr_stream" && pending >= 64000) webSocket.utterance()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
    }

    /** [samples] of 16-bit little-endian PCM, a 440 Hz tone at 16 kHz. */
    private fun tone(samples: Int): ByteString = ByteArray(samples * 2).also { pcm ->
        for (i in 0 until samples) {
            val value = (Math.sin(2 * Math.PI * 440 * i / 16000) * 8000).toInt()
            pcm[2 * i] = value.toByte(); pcm[2 * i + 1] = (value shr 8).toByte()
        }
    }.toByteString()
}
