/*
 * Every message passes through store, which takes its number from one counter shared by all
 * threads. store returns the sender's earlier message that carries the same clientMessageId,
 * answers 503 during an outage for user senders only, and otherwise files the message in its
 * thread and the id map before notifying the partner. Threads with an ownerId are private pet
 * threads: only their owner may open them, and notifyOther sends nothing for them. Topic cards,
 * quizzes and recall bump their message's stateVersion and give it a fresh activitySequence from
 * the shared counter, so clients see the change. Message pages use that sequence as the cursor,
 * newest first.
 */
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
    class Thread(val id: String, val spaceId: String, val ownerId: String? = null, val createdAt: Instant = now()) {
        val messages = mutableListOf<Message>()
    }

    class Message(
        val id: String, val thread: Thread, val senderAccountId: String, val kind: String, val text: String?,
        val clientMessageId: String?, var metadata: JsonObject?, val media: JsonObject?, val sequence: Long,
        val senderType: String = "user", val createdAt: Instant = now(), val extra: JsonObject? = null,
    ) {
        var status = "active"
        var readAt: Instant? = null
        var recalledAt: Instant? = null
        var stateVersion = 1L
        var activitySequence = sequence

        /** The message as the app reads it; absent fields are left out (org.json reads a null as the text "null"). */
        fun json(): JsonObject = compact(JsonObject((extra ?: JsonObject(emptyMap())) + json(
            "id" to id, "threadId" to thread.id, "spaceId" to thread.spaceId, "kind" to kind, "status" to status,
            "text" to if (status == "recalled") null else text, "clientMessageId" to clientMessageId,
            "senderAccountId" to senderAccountId, "senderType" to senderType, "createdAt" to createdAt.toString(),
            "readState" to json("status" to if (readAt != null) "read" else "unread", "readAt" to readAt?.toString()),
            "media" to media?.takeIf { status != "recalled" }, "metadata" to metadata?.takeIf { status != "recalled" },
            "recalledAt" to recalledAt?.toString(), "recalledByAccountId" to recalledAt?.let { senderAccountId },
            "originalAppendSequence" to sequence, "activitySequence" to activitySequence, "stateVersion" to stateVersion,
            "lastActivityAt" to createdAt.toString(), "lastActivityActorAccountId" to senderAccountId,
        )))
    }

    private val threads = mutableMapOf<String, Thread>()
    private val messages = mutableMapOf<String, Message>()
    private var sequence = 0L
    private val toneIntents = mutableMapOf<String, ToneIntent>()

    /** While true, creating messages answers 503, as the service does while it is down (a test turns it on). */
    var outage = false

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
        senderType: String = "user", extra: JsonObject? = null, id: String = "msg_" + UUID.randomUUID(),
    ): Message {
        clientMessageId?.let { cid -> thread.messages.firstOrNull { it.clientMessageId == cid && it.senderAccountId == senderId } }?.let { return it }
        if (outage && senderType == "user") fail(503, "SERVICE_UNAVAILABLE", "聊天服务暂时不可用")
        val message = Message(id, thread, senderId, kind, text, clientMessageId, metadata, media, ++sequence, senderType, extra = extra)
        thread.messages += message
        messages[message.id] = message
        notifyOther(message, "message.created", senderId)
        binding().space(thread.spaceId)?.takeIf { senderId in it.memberIds }?.partnerOf(senderId)?.let { notifyMessage(it, message) }
        return message
    }

    /** The canonical notification of a new message for [accountId], which the app posts as a chat notification. */
    private fun notifyMessage(accountId: String, message: Message) = backend.publish(accountId, "notification.event", json(
        "schemaVersion" to 1, "kind" to "message_created", "accountId" to accountId, "eventIdentity" to "message_created:${message.id}",
        "aggregateIdentity" to "message:${message.id}", "clearIdentity" to "message:${message.id}", "aggregateVersion" to 1,
        "occurredAt" to message.createdAt.toString(), "privacyMode" to "private", "spaceId" to message.thread.spaceId,
        "destination" to json("type" to "chat", "id" to message.thread.id, "anchorId" to message.id),
        "presentation" to json("body" to (message.text ?: message.kind)), "messageId" to message.id,
    ), message.id)

    /** Queues [topic] about [message] for the members other than [actorId]. */
    fun notifyOther(message: Message, topic: String, actorId: String) {
        val payload = JsonObject(message.json() + json("messageId" to message.id, "preview" to (message.text ?: message.kind)))
        if (message.thread.ownerId != null) return
        binding().space(message.thread.spaceId)?.memberIds.orEmpty().filter { it != actorId }.forEach { backend.publish(it, topic, payload, message.id) }
    }

    private fun threadFor(call: Call, threadId: String): Thread {
        val thread = threads[threadId] ?: fail(404, "THREAD_NOT_FOUND", "no such thread")
        if (thread.ownerId != null) return thread.takeIf { it.ownerId == call.accountId } ?: fail(404, "THREAD_NOT_FOUND", "no such thread")
        binding().requireRelationship(call, thread.spaceId)
        return thread
    }

    private fun ownMessage(call: Call): Message {
        val message = messages[call.params.getValue("id")] ?: fail(404, "MESSAGE_NOT_FOUND", "no such message")
        threadFor(call, message.thread.id)
        return message
    }

    override fun register(routes: Routes) {
        routes.get("/spaces/{id}/threads/default") { call ->
            val space = binding().requireRelationship(call, call.params.getValue("id"))
            val thread = defaultThread(space.id)
            json("threadId" to thread.id, "spaceId" to space.id, "resolvedAt" to now().toString())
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
            if (call.optString("petChatTarget") == "relationship_pet") return@post petTurn(call)
            val thread = threadFor(call, call.string("threadId"))
            val text = call.string("text")
            val quote = call.optString("quoteMessageId")?.let { messages[it] }
            val metadata = quote?.let { json("quote" to json("messageId" to it.id, "text" to it.text, "senderAccountId" to it.senderAccountId)) }
            store(thread, call.accountId, "text", text, call.optString("clientMessageId"), metadata, null).json()
        }
        routes.post("/messages/media") { call -> mediaMessage(call, call.string("mediaKind")) }
        routes.post("/messages/voice-notes") { call -> mediaMessage(call, "voice-note") }
        routes.get("/messages/{id}/agent-operation") { call ->
            val message = ownMessage(call)
            val reply = message.thread.messages.firstOrNull { it.metadata?.str("replyTo") == message.id } ?: fail(404, "OPERATION_NOT_FOUND", "no agent operation")
            json("operationRef" to "op_" + message.id, "sourceMessageId" to message.id, "state" to "completed", "retryable" to false,
                "responseMessageId" to reply.id, "updatedAt" to reply.createdAt.toString())
        }
        routes.get("/busy-status") { call -> busySnapshot(call) }
        routes.post("/busy-status") { call -> busy[call.accountId] = now(); busySnapshot(call) }
        routes.post("/busy-status/end") { call -> busy.remove(call.accountId); busySnapshot(call) }
        routes.post("/interactions") { call -> interaction(call) }
        routes.post("/message-threads/{id}/mediator-sessions") { call ->
            val thread = threadFor(call, call.params.getValue("id"))
            mediations.getOrPut(thread.id) { Mediation("med_" + UUID.randomUUID(), thread) }
            val text = "小中间人来了：我听到了你们两个人的心意。先各自说说现在最在意的一件事，好吗？"
            val message = store(thread, "pelvania", "ai-message", text, null, json("mediatorSession" to true), null, senderType = "agent")
            json("session" to json("sessionId" to "med_" + message.id, "status" to "active", "startedAt" to message.createdAt.toString()), "message" to message.json())
        }
        topics(routes)
        quiz(routes)
        cooldown(routes)
        routes.post("/decision-wheels") { call -> decisionWheel(call) }
        savedContent(routes)
        routes.post("/messages/{id}/read") { call ->
            val message = ownMessage(call)
            val now = now()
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
                message.recalledAt = now()
                message.stateVersion++
                message.activitySequence = ++sequence
                notifyOther(message, "message.recalled", call.accountId)
            }
            json("message" to message.json())
        }
    }

    private val busy = mutableMapOf<String, Instant>()

    private fun busySnapshot(call: Call): JsonObject {
        val space = binding().requireRelationship(call)
        return json("spaceId" to space.id, "status" to if (busy[call.accountId] != null) "busy" else "available", "checkedAt" to now().toString(),
            "ownBusyStatus" to busyJson(call.accountId), "partnerBusyStatus" to busyJson(space.partnerOf(call.accountId)), "privateNotices" to emptyList<Any>())
    }

    private fun busyJson(accountId: String) = busy[accountId]?.let {
        json("busyStatusId" to "busy_$accountId", "ownerAccountId" to accountId, "status" to "busy", "startedAt" to it.toString(),
            "endsAt" to it.plusSeconds(3600).toString(), "createdAt" to it.toString(), "updatedAt" to it.toString())
    }

    private fun mediaMessage(call: Call, kind: String): JsonObject {
        val thread = threadFor(call, call.string("threadId"))
        val media = backend.media(call.string("mediaKey"))?.takeIf { it.ownerId == call.accountId } ?: fail(404, "MEDIA_NOT_FOUND", "no completed upload")
        val ref = json("mediaKey" to media.key, "mimeType" to media.mimeType, "signedUrl" to "${backend.url}/media/reads/${media.key}",
            "durationMs" to call.optLong("durationMs"), "source" to call.optString("source"))
        return store(thread, call.accountId, kind, null, call.optString("clientMessageId"), null, ref).json()
    }

    /** A turn to the pair's pet in the caller's own pet thread; the pet (a plain stand-in) answers from the text. */
    private fun petTurn(call: Call): JsonObject {
        val space = binding().requireRelationship(call)
        val thread = threads.values.firstOrNull { it.ownerId == call.accountId }
            ?: Thread("thr_pet_" + UUID.randomUUID(), space.id, call.accountId).also { threads[it.id] = it }
        val text = call.string("text")
        val turn = store(thread, call.accountId, "text", text, null, null, null)
        store(thread, "pelvania", "ai-message", "聆伴收到啦：「${text.take(40)}」，我陪你一起想想。", null, json("replyTo" to turn.id), null, senderType = "agent")
        return turn.json()
    }

    private fun interaction(call: Call): JsonObject {
        val space = binding().requireRelationship(call, call.string("spaceId"))
        val kind = call.string("kind")
        if (kind !in setOf("pat", "hug", "miss", "dislike", "angry", "hit")) fail(400, "INVALID_KIND", "unsupported interaction kind")
        val thread = call.optString("threadId")?.let { threadFor(call, it) } ?: defaultThread(space.id)
        val source = (call.body["payload"] as? JsonObject)?.str("source")
        val message = store(thread, call.accountId, "emotion-ping", null, null,
            json("interactionKind" to kind, "interactionSource" to source, "sentFrom" to call.optString("sentFrom")), null)
        val now = now()
        return json("interactionId" to "int_" + message.id, "spaceId" to space.id, "kind" to kind, "negative" to (call.optBoolean("negative") ?: false),
            "route" to "chat", "ttlMs" to 600_000, "expiresAt" to now.plusSeconds(600).toString(), "acceptedAt" to now.toString(),
            "createdMessage" to message.json())
    }

    // ---- today's topic ----
    private class Topic(val id: String, val message: Message, val creatorId: String) {
        val revisions = mutableListOf<Pair<Int, Instant>>()
    }

    private val topicCards = mutableMapOf<String, Topic>()

    private fun topicJson(topic: Topic): JsonObject {
        val (index, at) = topic.revisions.last()
        val count = topic.revisions.size - 1
        val m = topic.message
        return json("cardId" to topic.id, "spaceId" to m.thread.spaceId, "threadId" to m.thread.id, "messageId" to m.id, "title" to "今日话题",
            "lifecycleStatus" to "active", "contentAvailability" to "available", "createdByAccountId" to topic.creatorId,
            "createdAt" to m.createdAt.toString(), "originalAppendSequence" to m.sequence, "lastActivityAt" to at.toString(),
            "lastActivityActorAccountId" to topic.creatorId, "activitySequence" to m.activitySequence, "stateVersion" to m.stateVersion,
            "replacementCount" to count, "replacementsRemaining" to 5 - count, "allowedActions" to if (count < 5) listOf("replace") else emptyList(),
            "revision" to json("revisionId" to "${topic.id}-r${count + 1}", "revisionNumber" to count + 1, "questionId" to "q$index",
                "question" to TOPICS[index % TOPICS.size], "committedAt" to at.toString(), "committedByAccountId" to topic.creatorId))
    }

    private fun topics(routes: Routes) {
        routes.post("/topic-cards") { call ->
            val thread = threadFor(call, call.string("threadId"))
            val first = (topicCards.size * 3 + thread.messages.size) % TOPICS.size
            val message = store(thread, call.accountId, "today-topic-card", TOPICS[first], null, null, null)
            val topic = Topic("top_" + UUID.randomUUID(), message, call.accountId).also { it.revisions += first to now(); topicCards[it.id] = it }
            message.metadata = JsonObject(topicJson(topic) + json("cardType" to "today-topic-card"))
            json("card" to topicJson(topic))
        }
        routes.post("/topic-cards/{id}/refresh") { call ->
            val topic = topicCards[call.params.getValue("id")] ?: fail(404, "NOT_FOUND", "no such card")
            threadFor(call, topic.message.thread.id)
            if (topic.revisions.size > 5) fail(409, "REPLACE_LIMIT", "no replacements left")
            topic.revisions += (topic.revisions.last().first + 1) % TOPICS.size to now()
            topic.message.stateVersion++
            topic.message.activitySequence = ++sequence
            topic.message.metadata = JsonObject(topicJson(topic) + json("cardType" to "today-topic-card"))
            json("card" to topicJson(topic))
        }
    }

    // ---- tacit quiz: each side answers, then both answers are revealed ----
    private inner class Quiz(val id: String, val message: Message, val creatorId: String, val chainId: String, val position: Int, val question: Int) {
        val answers = linkedMapOf<String, Pair<String, Instant>>()
        var next: Quiz? = null

        fun json(viewer: String): JsonObject {
            val revealed = answers.size == 2
            val q = QUIZ[question % QUIZ.size]
            val answerJson = { (id, a): Map.Entry<String, Pair<String, Instant>> ->
                json("accountId" to id, "answerRole" to "self", "answerKind" to "choice", "selectedOptionId" to a.first, "answeredAt" to a.second.toString())
            }
            val session = json("quizSessionId" to id, "spaceId" to message.thread.spaceId, "threadId" to message.thread.id, "messageId" to message.id,
                "chainId" to chainId, "chainPosition" to position, "status" to when { revealed -> "revealed"; answers.isEmpty() -> "pending"; else -> "answering" },
                "contentAvailability" to "available", "answerCount" to answers.size, "createdByAccountId" to creatorId,
                "originalAppendSequence" to message.sequence, "expiresAt" to message.createdAt.plusSeconds(86400).toString(),
                "lastActivityAt" to (answers.values.lastOrNull()?.second ?: message.createdAt).toString(),
                "lastActivityActorAccountId" to (answers.keys.lastOrNull() ?: creatorId), "activitySequence" to message.activitySequence,
                "stateVersion" to message.stateVersion, "createdAt" to message.createdAt.toString(),
                "question" to json("questionId" to "tq$question", "questionVersion" to 1, "questionType" to "same_choice", "prompt" to q.first,
                    "options" to q.second.mapIndexed { i, text -> json("optionId" to "o$i", "text" to text) }, "sensitivity" to "S0"))
            return compact(json("quiz" to JsonObject(json(
                "actorRole" to "self", "session" to session, "partnerAnswered" to answers.keys.any { it != viewer },
                "allowedActions" to listOfNotNull("answer".takeIf { viewer !in answers }, "next".takeIf { revealed && position < 5 && next == null }),
                "ownAnswer" to answers.entries.firstOrNull { it.key == viewer }?.let(answerJson),
            ) + if (revealed) json("revealedAnswers" to answers.entries.map(answerJson),
                "result" to json("kind" to if (answers.values.map { it.first }.distinct().size == 1) "match" else "mismatch")) else JsonObject(emptyMap()))))
        }
    }

    private val quizzes = mutableMapOf<String, Quiz>()

    private fun newQuiz(call: Call, thread: Thread, chainId: String?, position: Int): Quiz {
        val id = "quiz_" + UUID.randomUUID()
        val question = (quizzes.size + position) % QUIZ.size
        val message = store(thread, call.accountId, "tacit-quiz-card", QUIZ[question].first, null,
            json("cardType" to "tacit-quiz-card", "quizSessionId" to id, "contentAvailability" to "available", "title" to "默契问答", "status" to "pending"), null)
        return Quiz(id, message, call.accountId, chainId ?: "chain_$id", position, question).also { quizzes[id] = it }
    }

    private fun quizFor(call: Call): Quiz =
        quizzes[call.params.getValue("id")]?.also { threadFor(call, it.message.thread.id) } ?: fail(404, "NOT_FOUND", "no such quiz")

    private fun quiz(routes: Routes) {
        routes.post("/tacit-quiz/sessions") { call -> newQuiz(call, threadFor(call, call.string("threadId")), null, 1).json(call.accountId) }
        routes.get("/tacit-quiz/sessions/{id}") { call -> quizFor(call).json(call.accountId) }
        routes.post("/tacit-quiz/sessions/{id}/answers") { call ->
            val quiz = quizFor(call)
            if (call.accountId in quiz.answers) fail(409, "ALREADY_ANSWERED", "already answered")
            val option = call.optString("selectedOptionId")?.takeIf { it.removePrefix("o").toIntOrNull() in QUIZ[quiz.question % QUIZ.size].second.indices }
                ?: fail(400, "INVALID_ANSWER", "selectedOptionId must name an option")
            quiz.answers[call.accountId] = option to now()
            quiz.message.stateVersion++
            quiz.message.activitySequence = ++sequence
            quiz.json(call.accountId)
        }
        routes.post("/tacit-quiz/sessions/{id}/next") { call ->
            val quiz = quizFor(call)
            if (quiz.answers.size < 2 || quiz.position >= 5) fail(409, "QUIZ_NOT_REVEALED", "the quiz is not revealed yet")
            (quiz.next ?: newQuiz(call, quiz.message.thread, quiz.chainId, quiz.position + 1).also { quiz.next = it }).json(call.accountId)
        }
    }

    private fun decisionWheel(call: Call): JsonObject {
        val space = binding().requireRelationship(call, call.string("spaceId"))
        val clientMessageId = call.string("clientMessageId")
        val selected = space.memberIds[java.security.SecureRandom().nextInt(2)]
        val now = now()
        val wheel = json("result" to json("selectedAccountId" to selected, "generatedAt" to now.toString(), "randomMethod" to "server_random"),
            "animation" to json("kind" to "decision-wheel", "playback" to "live_insert_only"), "recallAllowed" to false, "targetAccountIds" to space.memberIds)
        val message = store(defaultThread(space.id), call.accountId, "decision-wheel-card", null, clientMessageId, json("cardType" to "decision-wheel-card"), null,
            extra = wheel)
        val pointer = JsonObject(wheel + json("spaceId" to space.id, "threadId" to message.thread.id, "messageId" to message.id, "senderAccountId" to call.accountId))
        space.memberIds.filter { it != call.accountId }.forEach { backend.publish(it, "decision_wheel.animation_ready", JsonObject(message.json() + pointer), message.id) }
        return JsonObject(wheel + json("spaceId" to space.id, "threadId" to message.thread.id, "messageId" to message.id, "clientMessageId" to clientMessageId,
            "senderAccountId" to call.accountId, "kind" to "decision-wheel-card", "createdAt" to message.createdAt.toString()))
    }

    // ---- the mediator's cool-down: one member proposes, the other accepts; both ready ends it, then each chooses an aftercare ----
    inner class Mediation(val id: String, val thread: Thread) {
        var cooldown: Cooldown? = null
        var aftercare: Pair<String, MutableMap<String, String>>? = null
    }

    inner class Cooldown(val id: String, val mediation: Mediation, val minutes: Long, val proposerId: String) {
        var status = "pending"
        var startedAt: Instant? = null
        var endedAt: Instant? = null
        val ready = mutableSetOf<String>()
        fun proposal() = json("proposal" to json("proposalId" to id, "selectedDurationMinutes" to minutes, "status" to status))
        fun json() = compact(json("cooldownSessionId" to id, "durationMinutes" to minutes, "status" to if (endedAt == null) "active" else "ended",
            "plannedEndAt" to startedAt?.plusSeconds(minutes * 60)?.toString(), "actualEndAt" to endedAt?.toString()))
    }

    val mediations = mutableMapOf<String, Mediation>()
    val cooldowns = mutableMapOf<String, Cooldown>()

    private fun cooldownFor(call: Call) = cooldowns[call.params.getValue("id")]?.also { threadFor(call, it.mediation.thread.id) } ?: fail(404, "NOT_FOUND", "no such cool-down")

    /** A line from the mediator in the thread, which tells both members' apps to reload. */
    private fun mediatorSays(thread: Thread, text: String) = store(thread, "pelvania", "ai-message", text, null, null, null, senderType = "agent")

    private fun cooldown(routes: Routes) {
        routes.get("/message-threads/{id}/mediator") { call ->
            val thread = threadFor(call, call.params.getValue("id"))
            val m = mediations[thread.id] ?: fail(404, "MEDIATOR_NOT_FOUND", "no mediator session")
            val active = m.cooldown?.takeIf { it.startedAt != null && it.endedAt == null }
            compact(json("sessionId" to m.id, "status" to "active", "workflowState" to if (active != null) "cooldown" else "open", "activeCooldown" to active?.json(),
                "activeAftercare" to m.aftercare?.takeIf { call.accountId !in it.second }?.let { json("aftercareId" to it.first, "triggerReason" to "cooldown_ended", "status" to "open") }))
        }
        routes.post("/message-threads/{id}/mediator/cooldown-proposals") { call ->
            val thread = threadFor(call, call.params.getValue("id"))
            val minutes = call.optLong("durationMinutes")?.takeIf { it == 5L || it == 10L } ?: fail(400, "INVALID_DURATION", "durationMinutes must be 5 or 10")
            val m = mediations.getOrPut(thread.id) { Mediation("med_" + UUID.randomUUID(), thread) }
            if (m.cooldown?.let { it.status == "pending" || (it.startedAt != null && it.endedAt == null) } == true) fail(409, "COOLDOWN_OPEN", "a cool-down is already open")
            Cooldown("cool_" + UUID.randomUUID(), m, minutes, call.accountId).also { m.cooldown = it; cooldowns[it.id] = it }.proposal()
        }
        routes.post("/mediator-cooldown-proposals/{id}/actions") { call ->
            val c = cooldownFor(call)
            val action = call.string("action")
            if (c.status != "pending") fail(409, "PROPOSAL_DECIDED", "the proposal is already decided")
            when {
                action == "reject" -> c.status = "rejected"
                action != "accept" -> fail(400, "INVALID_ACTION", "action must be accept or reject")
                call.accountId == c.proposerId -> fail(403, "OWN_PROPOSAL", "the other member accepts a proposal")
                else -> { c.status = "accepted"; c.startedAt = now(); mediatorSays(c.mediation.thread, "你们约好先各自冷静 ${c.minutes} 分钟，我在这里等你们。") }
            }
            c.proposal()
        }
        routes.post("/mediator-cooldown-sessions/{id}/ready-to-end") { call ->
            val c = cooldownFor(call)
            if (c.startedAt == null || c.endedAt != null) fail(409, "COOLDOWN_NOT_ACTIVE", "the cool-down is not running")
            c.ready += call.accountId
            if (c.ready.size == 2) {
                c.endedAt = now()
                c.mediation.aftercare = "care_" + c.id to mutableMapOf()
                mediatorSays(c.mediation.thread, "冷静时间结束了，想好怎么继续了吗？")
            }
            json("cooldownSession" to c.json())
        }
        routes.post("/mediator-aftercare-sessions/{id}/choices") { call ->
            val m = mediations.values.firstOrNull { it.aftercare?.first == call.params["id"] }?.also { threadFor(call, it.thread.id) } ?: fail(404, "NOT_FOUND", "no such aftercare")
            val choice = call.string("choice").takeIf { it in setOf("want_contact", "still_cooling", "do_not_remind") } ?: fail(400, "INVALID_CHOICE", "unknown choice")
            m.aftercare!!.second[call.accountId] = choice
            json("aftercareId" to m.aftercare!!.first, "ownChoice" to choice)
        }
    }

    // ---- saved content: favourites (collections) and notes, private to the one who saved them ----
    private inner class Saved(val id: String, val ownerId: String, val note: Boolean, val thread: Thread, val messageIds: List<String>, val anchorId: String?) {
        val createdAt: Instant = now()
        var modifiedAt: Instant = createdAt
        var snapshots = snapshotsNow()

        fun snapshotsNow() = messageIds.mapNotNull(messages::get).filter { it.status != "recalled" }.map { m ->
            json("snapshotId" to "snp_${id}_${m.id}", "contentType" to if (m.text != null) "text" else "static_card",
                "senderRole" to when (m.senderAccountId) { ownerId -> "you"; "pelvania" -> "pelvania"; else -> "other" },
                "occurredAt" to m.createdAt.toString(), "isAnchor" to (m.id == anchorId),
                "content" to if (m.text != null) json("text" to m.text) else json("title" to m.kind))
        }

        private fun lines() = snapshots.map { (if (it.str("senderRole") == "you") "我：" else "TA：") + ((it["content"] as JsonObject).let { c -> c.str("text") ?: c.str("title") }) }

        fun json(detail: Boolean): JsonObject {
            val name = binding().space(thread.spaceId)?.partnerOf(ownerId)?.let { backend.area<AccountArea>().accounts[it]?.nickname } ?: "我们的聊天"
            val common = json((if (note) "noteId" else "collectionId") to id, "kind" to if (note) "chat_note" else "collection",
                "conversation" to json("displayName" to name), "eventAt" to createdAt.toString(), "createdAt" to createdAt.toString(),
                "snapshotCount" to snapshots.size)
            val body = lines().joinToString("\n").take(1000)
            val own = when {
                note -> json("status" to "ready", "generationOutcome" to if (snapshots.isEmpty()) "no_result" else "full",
                    "title" to ("小记·" + (lines().firstOrNull()?.substringAfter("：") ?: "聊天")).take(20), "preview" to body.take(280),
                    "contentModifiedAt" to modifiedAt.toString())
                else -> json("status" to if (snapshots.isEmpty()) "copy_failed" else "saved")
            }
            val shape = if (detail) json("snapshots" to snapshots, "originScope" to "active_relationship") + (if (note) json("body" to body) else json())
                else if (note) json() else json("preview" to snapshots.take(3).map { JsonObject(it - "snapshotId" - "isAnchor") })
            return JsonObject(common + own + shape)
        }
    }

    private val saved = mutableMapOf<String, Saved>()

    private fun savedFor(call: Call, note: Boolean) =
        saved[call.params.getValue("id")]?.takeIf { it.ownerId == call.accountId && it.note == note } ?: fail(404, "NOT_FOUND", "no such item")

    private fun savedContent(routes: Routes) {
        for (note in listOf(false, true)) {
            val base = if (note) "/chat-notes" else "/chat-collections"
            routes.post(if (note) "/chat-note-creation-operations" else base) { call ->
                if (call.optString("sourceType") != "message_thread") fail(400, "INVALID_SOURCE", "sourceType must be message_thread")
                val thread = threadFor(call, call.string("sourceConversationId"))
                val selection = call.obj("selection")
                val ids = (selection["selectedMessageIds"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }
                    ?: listOfNotNull(selection.str("anchorMessageId"))
                if (ids.isEmpty() || ids.any { messages[it]?.thread != thread }) fail(400, "INVALID_SELECTION", "messages must be in the conversation")
                val item = Saved((if (note) "note_" else "col_") + UUID.randomUUID(), call.accountId, note, thread, ids, selection.str("anchorMessageId"))
                saved[item.id] = item
                val at = item.createdAt.toString()
                if (note) json("operation" to json("operationId" to "op_" + item.id, "status" to "completed", "noteId" to item.id, "createdAt" to at, "updatedAt" to at), "replayed" to false)
                else json("collection" to item.json(true), "replayed" to false)
            }
            routes.get(base) { call ->
                val all = saved.values.filter { it.ownerId == call.accountId && it.note == note }.sortedByDescending { it.createdAt }
                val limit = (call.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
                val from = call.query["cursor"]?.let { c -> all.indexOfFirst { it.id == c } + 1 } ?: 0
                val page = all.drop(from).take(limit)
                json("items" to page.map { it.json(false) }, "nextCursor" to page.lastOrNull()?.id?.takeIf { from + limit < all.size })
            }
            routes.get("$base/{id}") { call -> savedFor(call, note).json(true) }
            routes.delete("$base/{id}") { call -> saved.remove(savedFor(call, note).id); json((if (note) "noteId" else "collectionId") to call.params["id"], "deleted" to true) }
            routes.post(if (note) "$base/{id}/regenerate" else "$base/{id}/retry") { call ->
                savedFor(call, note).apply { snapshots = snapshotsNow(); modifiedAt = now() }.json(true)
            }
        }
    }

    // ---- tone: a plain stand-in for the model ----
    class ToneIntent(val id: String, val ownerId: String, val threadId: String, val original: String) {
        var status = "ready"
        var candidate: String? = null
        var finalText: String? = null
        var finalKind = "original"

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
                "finalCandidate" to finalText?.let { json("kind" to finalKind, "text" to it) },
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
            "send-rewrite" -> {
                intent.finalText = call.optString("text") ?: intent.candidate ?: fail(409, "NO_REWRITE", "no rewrite yet")
                intent.finalKind = "rewrite"
                intent.status = "ready"
            }
            "cancel" -> intent.status = "cancelled"
            else -> fail(404, "NOT_FOUND", "no such tone action")
        }
        return intent.json()
    }

    companion object {
        fun compact(obj: JsonObject): JsonObject =
            JsonObject(obj.filterValues { it !is kotlinx.serialization.json.JsonNull }.mapValues { (_, v) -> if (v is JsonObject) compact(v) else v })

        private val HARSH = listOf("滚", "闭嘴", "烦死", "讨厌你", "笨蛋", "有病")
        private val TOPICS = listOf("最近一次让你偷偷笑出来的瞬间是什么？", "如果明天放假一天，你最想和我去哪里？", "你小时候最喜欢的零食是什么？",
            "最近有什么事让你觉得被我照顾到了？", "一首最近单曲循环的歌是？", "你理想中的周末早晨是什么样子？")
        private val QUIZ = listOf("周末更想怎么过？" to listOf("宅在家", "出去玩"), "吃火锅选哪种锅底？" to listOf("麻辣", "清汤", "鸳鸯"),
            "旅行更爱哪里？" to listOf("海边", "山里", "城市"))
    }
}
