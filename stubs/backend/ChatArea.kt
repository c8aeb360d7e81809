package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * Pair chat: each bound space's default thread and its messages (text, media, voice notes, cards
 * other areas post through [postMessage]), read receipts, recall, the busy status and the mediator,
 * with realtime events queued for the other member. The tone check before a send is a plain stand-in
 * for a model: ordinary text is `ready`; text with harsh words or shouting gets a rewrite computed
 * from the text (harsh words dropped, shouting calmed).
 */
class ChatArea(private val backend: Backend) : Area {
    class Thread(val id: String, val spaceId: String, val createdAt: Instant = Instant.now()) {
        val messages = mutableListOf<Message>()
    }

    class Message(
        val id: String, val thread: Thread, val senderAccountId: String, val kind: String, val text: String?,
        val clientMessageId: String?, var metadata: JsonObject?, val media: JsonObject?, val sequence: Long,
        val senderType: String = "user", val createdAt: Instant = Instant.now(),
    ) {
        var status = "active"
        var readAt: Instant? = null
        var recalledAt: Instant? = null
        var stateVersion = 1L
        var activitySequence = sequence

        fun json(): JsonObject = json(
            "id" to id, "threadId" to thread.id, "spaceId" to thread.spaceId, "kind" to kind, "status" to status,
            "text" to if (status == "recalled") null else text, "clientMessageId" to clientMessageId,
            "senderAccountId" to senderAccountId, "senderType" to senderType, "createdAt" to createdAt.toString(),
            "readState" to json("status" to if (readAt != null) "read" else "unread", "readAt" to readAt?.toString()),
            "media" to media?.takeIf { status != "recalled" }, "metadata" to metadata?.takeIf { status != "recalled" },
            "recalledAt" to recalledAt?.toString(), "recalledByAccountId" to recalledAt?.let { senderAccountId },
            "originalAppendSequence" to sequence, "activitySequence" to activitySequence, "stateVersion" to stateVersion,
        )
    }

    private val threads = mutableMapOf<String, Thread>()
    private val messages = mutableMapOf<String, Message>()
    private var sequence = 0L
    private val toneIntents = mutableMapOf<String, ToneIntent>()

    private fun binding() = backend.area<BindingArea>()

    /** The space's default thread, made on first use. */
    fun defaultThread(spaceId: String): Thread =
        threads.values.firstOrNull { it.spaceId == spaceId } ?: Thread("thr_" + UUID.randomUUID(), spaceId).also { threads[it.id] = it }

    fun message(id: String): Message? = messages[id]

    /** Stores a message in the space's default thread from [senderAccountId] and queues message.created (and, where the code consumes it, the notification) for the other member. */
    fun postMessage(spaceId: String, senderAccountId: String, kind: String, text: String?, metadata: JsonObject? = null): JsonObject =
        store(defaultThread(spaceId), senderAccountId, kind, text, null, metadata, null).json()

    private fun store(
        thread: Thread, senderId: String, kind: String, text: String?, clientMessageId: String?, metadata: JsonObject?, media: JsonObject?,
        senderType: String = "user",
    ): Message {
        clientMessageId?.let { id -> thread.messages.firstOrNull { it.clientMessageId == id && it.senderAccountId == senderId } }?.let { return it }
        val message = Message("msg_" + UUID.randomUUID(), thread, senderId, kind, text, clientMessageId, metadata, media, ++sequence, senderType)
        thread.messages += message
        messages[message.id] = message
        notifyOther(message, "message.created", senderId)
        return message
    }

    /** Queues [topic] about [message] for the members other than [actorId]. */
    fun notifyOther(message: Message, topic: String, actorId: String) {
        val payload = JsonObject(message.json() + json("messageId" to message.id, "preview" to (message.text ?: message.kind)))
        binding().space(message.thread.spaceId)?.memberIds?.filter { it != actorId }?.forEach { backend.publish(it, topic, payload, message.id) }
    }

    private fun threadFor(call: Call, threadId: String): Thread {
        val thread = threads[threadId] ?: fail(404, "THREAD_NOT_FOUND", "no such thread")
        binding().requireRelationship(call, thread.spaceId)
        return thread
    }

    private fun ownMessage(call: Call): Message {
        val message = messages[call.params.getValue("id")] ?: fail(404, "MESSAGE_NOT_FOUND", "no such message")
        binding().requireRelationship(call, message.thread.spaceId)
        return message
    }

    override fun register(routes: Routes) {
        routes.get("/spaces/{id}/threads/default") { call ->
            val space = binding().requireRelationship(call, call.params.getValue("id"))
            val thread = defaultThread(space.id)
            json("threadId" to thread.id, "spaceId" to space.id, "resolvedAt" to Instant.now().toString())
        }
        routes.get("/message-threads/{id}/messages") { call ->
            val thread = threadFor(call, call.params.getValue("id"))
            val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val before = call.query["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
            val older = thread.messages.filter { it.sequence < before }.sortedByDescending { it.sequence }
            val page = older.take(limit).let { if (call.query["order"] == "asc") it.reversed() else it }
            val more = older.size > limit
            json("items" to page.map { it.json() }, "hasMore" to more, "nextCursor" to if (more) older[limit - 1].sequence.toString() else null)
        }
        routes.post("/tone-send-intents") { call -> createToneIntent(call) }
        routes.get("/tone-send-intents/{id}") { call -> toneIntent(call).json() }
        routes.post("/tone-send-intents/{id}/{action}") { call -> toneAction(call) }
        routes.post("/messages/text") { call ->
            val thread = threadFor(call, call.string("threadId"))
            val text = call.string("text")
            val quote = call.optString("quoteMessageId")?.let { messages[it] }
            val metadata = quote?.let { json("quote" to json("messageId" to it.id, "text" to it.text, "senderAccountId" to it.senderAccountId)) }
            store(thread, call.accountId, "text", text, call.optString("clientMessageId"), metadata, null).json()
        }
        routes.post("/messages/{id}/read") { call ->
            val message = ownMessage(call)
            val now = Instant.now()
            if (message.senderAccountId != call.accountId && message.readAt == null) {
                message.readAt = now
                message.stateVersion++
                notifyOther(message, "message.read", call.accountId)
            }
            json("messageId" to message.id, "synced" to true, "syncedAt" to now.toString())
        }
        routes.post("/messages/{id}/recall") { call ->
            val message = ownMessage(call)
            if (message.senderAccountId != call.accountId) fail(403, "RECALL_FORBIDDEN", "only the sender can recall a message")
            if (message.status != "recalled") {
                message.status = "recalled"
                message.recalledAt = Instant.now()
                message.stateVersion++
                message.activitySequence = ++sequence
                notifyOther(message, "message.recalled", call.accountId)
            }
            json("message" to message.json())
        }
    }

    // ---- tone: a plain stand-in for the model ----
    class ToneIntent(val id: String, val ownerId: String, val threadId: String, val original: String) {
        var status = "ready"
        var candidate: String? = null
        var finalText: String? = null

        fun json(): JsonObject {
            val actions = when (status) {
                "soft_hold" -> listOf("rewrite", "send_original", "cancel")
                "rewrite_ready" -> listOf("confirm_rewrite", "send_original", "cancel")
                else -> emptyList()
            }
            return json(
                "intent" to json(
                    "intentId" to id, "threadId" to threadId, "status" to status, "allowedActions" to actions,
                    "material" to json("original" to json("kind" to "text", "text" to original), "candidate" to candidate?.let { json("kind" to "text", "text" to it) }),
                ),
                "finalCandidate" to finalText?.let { json("kind" to "text", "text" to it) },
                "toneAdvisory" to if (status == "soft_hold") json("message" to "这句话语气有点冲，要不要换个说法？") else null,
                "rewriteResult" to candidate?.let { json("kind" to "text", "text" to it) },
            )
        }
    }

    private fun toneIntent(call: Call): ToneIntent =
        toneIntents[call.params.getValue("id")]?.takeIf { it.ownerId == call.accountId } ?: fail(404, "TONE_INTENT_NOT_FOUND", "no such intent")

    private fun createToneIntent(call: Call): JsonObject {
        val thread = threadFor(call, call.string("threadId"))
        val text = call.string("text")
        val intent = ToneIntent("tone_" + UUID.randomUUID(), call.accountId, thread.id, text)
        if (HARSH.any { it in text } || text.count { it == '!' || it == '！' } >= 2) intent.status = "soft_hold" else intent.finalText = text
        toneIntents[intent.id] = intent
        return intent.json()
    }

    private fun toneAction(call: Call): JsonObject {
        val intent = toneIntent(call)
        when (call.params.getValue("action")) {
            "rewrite" -> {
                val calm = HARSH.fold(intent.original) { text, word -> text.replace(word, "") }.replace(Regex("[!！]+"), "。").trim()
                intent.candidate = "我有点难过，想好好跟你说：" + calm.ifBlank { "我们聊聊好吗" }
                intent.status = "rewrite_ready"
            }
            "send-original" -> { intent.finalText = intent.original; intent.status = "ready" }
            "send-rewrite" -> { intent.finalText = call.optString("text") ?: intent.candidate ?: fail(409, "NO_REWRITE", "no rewrite yet"); intent.status = "ready" }
            "cancel" -> intent.status = "cancelled"
            else -> fail(404, "NOT_FOUND", "no such tone action")
        }
        return intent.json()
    }

    companion object {
        private val HARSH = listOf("滚", "闭嘴", "烦死", "讨厌你", "笨蛋", "有病")
    }
}
