/*
 * Runs ChatRepository against a LoopbackBackend, with each injected call built from the app's own
 * request builders and parsers and posted through the backend's apiClient. Each test sets the
 * loopback's respond lambda first, makes one repository call, then reads the recorded requests to
 * check paths, bodies and headers. Mirror state round-trips through the mirror field, uploads are
 * logged as text in uploads, and pending media bytes sit in memory in stored. Covered: a quoted
 * text and its retry, the voice-note upload chain, recall, claiming and acking realtime events,
 * read sync, and cached media playback.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pair chat messages through ChatRepository, its request builders and a loopback server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairChatMessagesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and an empty
     * request log.
     */
    private val backend = LoopbackBackend()
    private val api = backend.apiClient
    /**
     * mirrorSaver overwrites this field and mirrorReader returns it, so within one test the
     * repository reads back what it last saved.
     */
    private var mirror = ChatMirrorSnapshot()
    /**
     * Each upload is logged as "url:size" and no bytes are sent; the voice-note test compares this
     * log with the URL from the intent reply.
     */
    private val uploads = mutableListOf<String>()
    /**
     * Keyed by the "pending/<id>" path that persistPendingMediaBytes returns;
     * readPendingMediaBytes and deletePendingMedia look up that same key.
     */
    private val stored = mutableMapOf<String?, ByteArray>()

    /**
     * Shuts the loopback server after every test.
     */
    @After fun close() = backend.close()

    /**
     * Unwraps a {"message":{...}} reply when present and otherwise parses the object as it is.
     * allowThreadMismatch is passed as true, and the !! makes a null parse fail the test
     * immediately.
     */
    private fun created(rawJson: String, threadId: String) =
        ChatRepository.parseServerMessageItem(threadId, JSONObject(rawJson).let { it.optJSONObject("message") ?: it }, allowThreadMismatch = true)!!

    /**
     * clientMessageIdFactory always returns "c1". That is why a failed send leaves a placeholder
     * named pending-c1 and why the retry can reuse that id. recallMessageCall parses every reply
     * for thread t1.
     */
    private val repository = ChatRepository(
        currentSessionReader = { backend.session },
        activeSpaceIdReader = { "s1" },
        mirrorReader = { mirror },
        mirrorSaver = { mirror = it },
        clientMessageIdFactory = { "c1" },
        sendTextCall = { session, threadId, text, clientMessageId, quoteId ->
            created(api.postAuthorizedJson(session, "/messages/text", ChatRepository.buildCreateTextMessageBody(threadId, "s1", text, clientMessageId, quoteId)), threadId)
        },
        createUploadIntentCall = { session, purpose, mimeType, fileName, size, spaceId ->
            ChatRepository.parseMediaUploadIntent(
                api.postAuthorizedJson(session, "/media/upload-intents", ChatRepository.buildCreateUploadIntentBody(purpose, mimeType, fileName, size, spaceId)),
            )
        },
        uploadMediaBytesCall = { url, bytes, _, _ -> uploads += "$url:${bytes.size}" },
        persistPendingMediaBytes = { id, _, _, bytes -> "pending/$id".also { stored[it] = bytes } },
        prefetchPendingMediaPreview = { _, _ -> },
        readPendingMediaBytes = { stored[it] },
        deletePendingMedia = { stored.remove(it) },
        completeUploadIntentCall = { session, key -> api.postAuthorizedJson(session, "/media/upload-intents/$key/complete", "{}") },
        sendMediaCall = { session, threadId, key, mime, kind, duration, source, clientMessageId ->
            created(
                api.postAuthorizedJson(
                    session, ChatRepository.createMediaMessagePath(kind),
                    ChatRepository.buildCreateMediaMessageRequestBody(threadId, clientMessageId, key, mime, kind, duration, source),
                ),
                threadId,
            )
        },
        recallMessageCall = { session, messageId ->
            created(api.postAuthorizedJson(session, "/messages/$messageId/recall", "{}"), "t1")
        },
        claimRealtimeEventsCall = RealtimeClaimRequest(api, backend.mirror::read)::invoke,
        ackRealtimeEventsCall = RealtimeAckRequest(api)::invoke,
        syncMessageReadCall = MessageReadSyncRequest(api, backend.mirror::read)::invoke,
    )

    /**
     * extra is spliced in just before the closing braces, so it must start with a comma, as in
     * ,"status":"recalled".
     */
    private fun message(id: String, body: String = "hi", extra: String = "") =
        """{"message":{"id":"$id","threadId":"t1","clientMessageId":"c1","senderAccountId":"me","text":"$body",""" +
            """"kind":"text","createdAt":"2026-01-01T00:00:00Z"$extra}}"""

    @Test
    fun textWithAQuoteIsSentAndAFailedSendCanBeRetried() = runBlocking<Unit> {
        val quote = ChatMessageQuote(messageId = "m0", senderAccountId = "peer", kind = "text", textPreview = "where?")
        // The loopback is set to refuse the next request, so the first send throws
        // ChatSendTextException and carries the state it left behind.
        backend.failures = 1
        val failed = assertThrows(ChatSendTextException::class.java) {
            runBlocking { repository.sendText("t1", emptyList(), " on my way ", null, quote) {} }
        }
        // The placeholder stays so the send can be retried under the same client message id.
        assertEquals(listOf("pending-c1"), failed.state.items.map { it.messageId })
        backend.respond = { message("m1", "on my way") }
        // The retry passes back the failed state and its clientMessageId. The server copy m1 then
        // takes the place of pending-c1 instead of appearing beside it, which the single-item list
        // shows.
        val sent = repository.sendText("t1", failed.state.items, "on my way", failed.clientMessageId, quote) {}
        assertEquals(listOf("m1"), sent.items.map { it.messageId })
        val body = JSONObject(backend.requests.last().body)
        assertEquals("/messages/text", backend.requests.last().path)
        assertEquals("c1", body.getString("clientMessageId"))
        // The quote is sent only as its messageId; the other quote fields never reach the body.
        assertEquals("m0", body.getString("quoteMessageId"))
        assertEquals("on my way", body.getString("text"))
    }

    @Test
    fun voiceNoteIsUploadedThenPostedAsAVoiceNote() = runBlocking<Unit> {
        // Replies are routed by path in the order the repository calls them: the upload intent,
        // then its completion, then the message post.
        backend.respond = { request ->
            when {
                request.path == "/media/upload-intents" ->
                    """{"mediaKey":"k1","uploadUrl":"${backend.url}/upload/k1","expiresAt":"2026-01-01T01:00:00Z"}"""
                request.path.endsWith("/complete") -> "{}"
                else -> message("m2", "", ""","kind":"voice-note","media":{"mediaKey":"k1","mimeType":"audio/mp4"}""")
            }
        }
        // A 32-byte draft lasting 1500 ms; both numbers are traced through the upload log and the
        // post body below.
        val draft = ChatOutgoingMediaDraft(kind = "voice-note", mimeType = "audio/mp4", bytes = ByteArray(32), durationMs = 1500)
        val sent = repository.sendMedia("t1", emptyList(), draft)
        // The bytes go to the uploadUrl from the intent reply, and 32 matches the draft's size.
        assertEquals(listOf("${backend.url}/upload/k1:32"), uploads)
        // Destructuring expects exactly this order: intent first, complete second, message post
        // third.
        val (intent, complete, post) = backend.requests
        assertEquals("voice-note", JSONObject(intent.body).getString("purpose"))
        assertEquals("/media/upload-intents/k1/complete", complete.path)
        // createMediaMessagePath maps the kind voice-note to this path.
        assertEquals("/messages/voice-notes", post.path)
        assertEquals(1500, JSONObject(post.body).getInt("durationMs"))
        assertEquals("m2", sent.items.single().messageId)
    }

    @Test
    fun recallReplacesTheMessageWithTheRecalledCopy() = runBlocking<Unit> {
        // The recall reply is the same message with status recalled and an empty text.
        backend.respond = { message("m1", "", ""","status":"recalled","recalledAt":"2026-01-01T00:01:00Z"""") }
        val current = listOf(created(message("m1", "oops"), "t1"))
        val state = repository.recallMessage("t1", current, "m1")
        assertEquals("POST /messages/m1/recall", backend.requests.single().let { "${it.method} ${it.path}" })
        assertEquals(1, state.items.size)
        // The single item is replaced by the recalled copy rather than added beside it, so the old
        // text "oops" is no longer its body.
        assertTrue(state.items.single().body != "oops")
    }

    @Test
    fun realtimeEventsAreClaimedMergedAndAcked() = runBlocking<Unit> {
        // The claim reply hands out the token "ct" and one message.created event; any other
        // request is taken as the ack and gets e1 acknowledged.
        backend.respond = { request ->
            if (request.path.endsWith("/claim")) {
                """{"claimToken":"ct","events":[{"eventId":"e1","topic":"message.created",""" +
                    """"payload":{"messageId":"m5","threadId":"t1","senderAccountId":"peer","text":"new","kind":"text"}}]}"""
            } else {
                """{"ackedEventIds":["e1"]}"""
            }
        }
        // One pass claims, merges the event's payload into the empty list as m5, then acks using
        // the claim token.
        val result = repository.consumeRealtimeOnce("t1", emptyList())
        val (claim, ack) = backend.requests
        assertEquals("/realtime/events/claim", claim.path)
        assertEquals("/realtime/events/ack", ack.path)
        // The ack must return the token from the claim and list every claimed event id.
        assertEquals("ct", JSONObject(ack.body).getString("claimToken"))
        assertEquals(listOf("e1"), JSONObject(ack.body).getJSONArray("eventIds").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals(listOf("m5"), result.state.items.map { it.messageId })
        assertEquals(1, result.acked)
    }

    @Test
    fun readMarkIsSentForTheMessage() = runBlocking<Unit> {
        backend.respond = { """{"messageId":"m1","readAt":"2026-01-01T00:02:00Z"}""" }
        // syncMessageReadCall is called directly and bypasses the repository's own logic. The
        // epoch header comes from backend.mirror, which MessageReadSyncRequest receives as its
        // reader.
        repository.syncMessageReadCall(backend.session, "m1", "pair_chat", "2026-01-01T00:02:00Z")
        val request = backend.requests.single()
        assertEquals("/messages/m1/read", request.path)
        assertEquals("2", request.headers["x-pelvania-relationship-lifecycle-epoch"])
    }

    @Test
    fun receivedVoiceNoteIsFetchedOnceWithItsHostHeaderForPlayback() = runBlocking<Unit> {
        backend.respond = { "voice-bytes" }
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The two URLs differ only in the sig query. The single recorded request below shows that
        // the second call reused the cached file and made no new fetch.
        val first = resolveChatMediaPlayablePath(context, null, "${backend.url}/media/v1.m4a?sig=a", "media.example")
        // A re-signed URL of the same object is served from the cached copy.
        val again = resolveChatMediaPlayablePath(context, null, "${backend.url}/media/v1.m4a?sig=b", "media.example")
        assertEquals(first, again)
        assertEquals("voice-bytes", java.io.File(first!!).readText())
        val read = backend.requests.single()
        assertEquals("/media/v1.m4a?sig=a", read.path)
        // The given host name is sent as the Host header of the fetch, not the loopback's own
        // address.
        assertEquals("media.example", read.headers["host"])
    }
}
