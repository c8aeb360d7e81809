package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Co-reading: a small library of texts (data: segments and a timeline each), cards posted into the
 * pair's thread, reading sessions with their controls and uploaded takes, completion (the result card
 * in the thread, `co_reading.session_changed` for the partner) and the records (回忆册 → 共读记录)
 * computed from the completed sessions with the take's uploaded media.
 */
class CoReadingArea(private val backend: Backend) : Area {
    class Text(val id: String, val title: String, val author: String, val lines: List<String>)

    private val library = listOf(
        Text("txt_jingyesi", "静夜思", "李白", listOf("床前明月光", "疑是地上霜", "举头望明月", "低头思故乡")),
        Text("txt_chunxiao", "春晓", "孟浩然", listOf("春眠不觉晓", "处处闻啼鸟", "夜来风雨声", "花落知多少")),
        Text("txt_dengguanquelou", "登鹳雀楼", "王之涣", listOf("白日依山尽", "黄河入海流", "欲穷千里目", "更上一层楼")),
    )

    class Card(val id: String, val spaceId: String, val actorId: String, var text: Text, val entrySource: String) {
        var state = "selecting_content"
        var revision = 0
        var at: Instant = now()
        val excluded = mutableListOf<String>()
    }

    class Session(val id: String, val card: Card, val actorId: String, val mode: String, val callSessionId: String?) {
        var state = "connected_idle"
        var revision = 0
        var at: Instant = now()
        var speed = 1.0
        var cursor: String? = null
        var previewOffsetMs = 0
        var preview = "stopped"
        val takes = mutableListOf<JsonObject>()
        var workKey: String? = null
        var durationMs = 0
        var completedAt: Instant? = null
        val hiddenFor = mutableSetOf<String>()
    }

    internal val cards = mutableMapOf<String, Card>()
    internal val sessions = mutableMapOf<String, Session>()

    private fun ref(t: Text) = json("contentId" to t.id, "revisionId" to "${t.id}_r1", "rightsRecordId" to "rights_${t.id}", "revisionNumber" to 1)
    private fun segments(t: Text) = t.lines.mapIndexed { i, line -> json("id" to "${t.id}_s${i + 1}", "order" to i, "text" to line) }
    private fun timeline(t: Text) = t.lines.indices.map { json("segmentId" to "${t.id}_s${it + 1}", "offsetMs" to it * 3000) }

    private fun cardJson(c: Card) = json(
        "cardId" to c.id, "spaceId" to c.spaceId, "actorAccountId" to c.actorId, "entrySource" to c.entrySource, "state" to c.state,
        "revision" to c.revision, "effectiveAt" to c.at.toString(), "excludeContentIds" to c.excluded.toList(),
        "availableActions" to if (c.state == "selecting_content") listOf("refresh", "start_session") else emptyList(),
        "contentPreview" to json(
            "title" to c.text.title, "author" to c.text.author, "previewText" to c.text.lines.joinToString("\n"),
            "language" to "zh-CN", "contentVersionRef" to ref(c.text),
        ),
    )

    private fun sessionJson(s: Session) = JsonObject(json(
        "sessionId" to s.id, "cardId" to s.card.id, "spaceId" to s.card.spaceId, "actorAccountId" to s.actorId, "mode" to s.mode,
        "state" to s.state, "revision" to s.revision, "effectiveAt" to s.at.toString(), "contentVersionRef" to ref(s.card.text),
        "captureLease" to json("state" to "not_required"), "scrollSpeed" to s.speed, "cursorSegmentId" to s.cursor,
        "previewOffsetMs" to s.previewOffsetMs, "previewPlaybackState" to s.preview, "completedAt" to s.completedAt?.toString(),
    ) + (s.callSessionId?.let { mapOf("callSessionId" to JsonPrimitive(it)) } ?: emptyMap()))

    private fun cardMessage(c: Card, s: Session? = null) = json(
        "cardType" to "co-reading-card", "cardId" to c.id, "title" to c.text.title, "author" to c.text.author,
        "previewText" to c.text.lines.joinToString("\n"), "previewLines" to c.text.lines, "contentId" to c.text.id,
        "status" to c.state, "entrySource" to c.entrySource, "spaceId" to c.spaceId, "actorAccountId" to c.actorId,
        "updatedAt" to now().toString(), "refreshAvailable" to (c.state == "selecting_content"),
        "sessionMode" to s?.mode,
    )

    private fun card(call: Call): Card {
        val c = cards[call.params.getValue("id")] ?: fail(404, "CO_READING_CARD_NOT_FOUND", "co-reading card not found")
        backend.area<BindingArea>().requireRelationship(call, c.spaceId)
        return c
    }

    private fun session(call: Call): Session {
        val s = sessions[call.params.getValue("id")] ?: fail(404, "CO_READING_SESSION_NOT_FOUND", "co-reading session not found")
        backend.area<BindingArea>().requireRelationship(call, s.card.spaceId)
        return s
    }

    /** Bumps the session, carries it into its card's messages in the thread, and queues [topic] for the partner. */
    private fun changed(s: Session, actorId: String, topic: String = "co_reading.session_changed") {
        s.revision++
        s.at = now()
        backend.area<ChatArea>().defaultThread(s.card.spaceId).messages.filter { it.metadata?.str("cardType") == "co-reading-card" && it.metadata?.str("cardId") == s.card.id }
            .forEach { it.metadata = cardMessage(s.card, s); it.stateVersion++ }
        val payload = json("sessionId" to s.id, "cardId" to s.card.id, "session" to sessionJson(s))
        backend.area<BindingArea>().space(s.card.spaceId)?.memberIds?.filter { it != actorId }?.forEach { backend.publish(it, topic, payload, s.id) }
    }

    private fun nickname(accountId: String) = backend.area<AccountArea>().account(accountId).nickname ?: "聆伴用户"

    private fun category(s: Session, viewer: String) = when (s.mode) {
        "together_read" -> "two_person"
        "self_read" -> "read_for_self"
        else -> if (s.actorId == viewer) "read_for_partner" else "partner_read_for_me"
    }

    private fun direction(s: Session): JsonObject {
        val reader = json("accountId" to s.actorId, "displayName" to nickname(s.actorId))
        val recipientId = if (s.mode == "self_read") s.actorId else backend.area<BindingArea>().space(s.card.spaceId)?.partnerOf(s.actorId)
        return json("reader" to reader, "recipient" to recipientId?.let { json("accountId" to it, "displayName" to nickname(it)) })
    }

    private fun mediaUrl(key: String) = "${backend.url}/co-reading/media/$key?sig=" + AccountArea.sha256("co-reading:$key")

    private fun workItem(s: Session, viewer: String) = json(
        "workId" to "work_${s.id}", "category" to category(s, viewer), "mode" to s.mode, "publishedAt" to s.completedAt.toString(),
        "durationMs" to s.durationMs, "title" to s.card.text.title, "author" to s.card.text.author,
        "direction" to direction(s), "status" to "available",
        "contentSnapshot" to json("title" to s.card.text.title, "author" to s.card.text.author, "segments" to segments(s.card.text)),
        "timeline" to timeline(s.card.text),
    )

    private fun works(viewer: String) = sessions.values.filter {
        it.state == "completed" && viewer !in it.hiddenFor && backend.area<BindingArea>().space(it.card.spaceId)?.memberIds?.contains(viewer) == true
    }.sortedByDescending { it.completedAt }

    private fun work(call: Call): Session =
        works(call.accountId).firstOrNull { "work_${it.id}" == call.params["workId"] } ?: fail(404, "CO_READING_WORK_NOT_FOUND", "co-reading work not found")

    override fun register(routes: Routes) {
        routes.post("/co-reading/cards") { call ->
            val space = backend.area<BindingArea>().requireRelationship(call)
            val text = library.firstOrNull { it.id == call.optString("contentId") } ?: library.first()
            val c = Card("crc_" + UUID.randomUUID(), space.id, call.accountId, text, call.string("entrySource")).also { cards[it.id] = it }
            backend.area<ChatArea>().postMessage(space.id, call.accountId, "card", text.title, cardMessage(c))
            json("card" to cardJson(c))
        }
        routes.post("/co-reading/cards/{id}/refresh") { call ->
            val c = card(call)
            if (c.state != "selecting_content") fail(409, "CO_READING_CARD_LOCKED", "the card already has a session")
            c.excluded += c.text.id
            c.excluded += call.strings("excludeContentIds").orEmpty()
            c.text = library.firstOrNull { it.id !in c.excluded } ?: library.first { it.id != c.text.id }.also { c.excluded.clear() }
            c.revision++
            c.at = now()
            backend.area<ChatArea>().postMessage(c.spaceId, call.accountId, "card", c.text.title, cardMessage(c))
            json("card" to cardJson(c))
        }
        routes.post("/co-reading/cards/{id}/sessions") { call ->
            val c = card(call)
            val mode = call.string("mode")
            val id = "crs_" + UUID.randomUUID()
            // A together reading rings the partner: a voice call linked to the session.
            val partnerId = backend.area<BindingArea>().space(c.spaceId)!!.partnerOf(call.accountId)
            val s = Session(id, c, call.accountId, mode, if (mode == "together_read") backend.area<CallArea>().open(c.spaceId, call.accountId, partnerId, "voice", "co_reading", id).id else null)
            s.cursor = "${c.text.id}_s1"
            sessions[s.id] = s
            c.state = "session_started"
            c.revision++
            changed(s, call.accountId)
            json("session" to sessionJson(s), "card" to cardJson(c))
        }
        routes.get("/co-reading/sessions/{id}/content") { call ->
            val s = session(call)
            json(
                "session" to sessionJson(s), "title" to s.card.text.title, "author" to s.card.text.author,
                "fullText" to s.card.text.lines.joinToString("\n"), "language" to "zh-CN",
                "segments" to segments(s.card.text), "timeline" to timeline(s.card.text),
            )
        }
        routes.post("/co-reading-sessions/{id}/control") { call ->
            val s = session(call)
            when (call.string("action")) {
                "start_countdown", "countdown" -> s.state = "counting_down"
                "cancel_countdown" -> s.state = "connected_idle"
                "start_recording", "resume_recording" -> s.state = "recording"
                "pause_recording", "pause" -> s.state = "paused"
                "preview", "finish_recording" -> s.state = "previewing"
                "play_preview" -> s.preview = "playing"
                "pause_preview" -> s.preview = "paused"
            }
            call.optString("cursorSegmentId")?.let { s.cursor = it }
            call.optLong("playbackOffsetMs")?.let { s.previewOffsetMs = it.toInt() }
            (call.body["speed"] as? JsonPrimitive)?.doubleOrNull?.let { s.speed = Math.round(it.coerceIn(0.5, 1.5) * 10) / 10.0 }
            changed(s, call.accountId, "co_reading.control_synced")
            json("session" to sessionJson(s), "card" to cardJson(s.card))
        }
        routes.post("/co-reading-sessions/{id}/takes") { call ->
            val s = session(call)
            val key = call.string("mediaKey").takeIf { backend.media(it)?.ownerId == call.accountId } ?: fail(400, "MEDIA_NOT_READY", "media is not uploaded")
            val take = json(
                "id" to "take_" + UUID.randomUUID(), "sessionId" to s.id, "segmentId" to call.string("segmentId"), "mediaKey" to key,
                "durationMs" to call.optLong("durationMs"), "offsetMs" to (call.optLong("offsetMs") ?: 0), "status" to "uploaded",
                "createdAt" to now().toString(),
            )
            s.takes += take
            s.cursor = call.string("segmentId")
            changed(s, call.accountId)
            json("take" to take, "session" to sessionJson(s))
        }
        routes.post("/co-reading-sessions/{id}/complete") { call ->
            val s = session(call)
            if (call.string("decision") != "publish") {
                s.state = "discarded"
                changed(s, call.accountId)
                return@post json("session" to sessionJson(s), "card" to cardJson(s.card))
            }
            val key = call.optString("workMediaUploadIntentId")?.takeIf { backend.media(it) != null }
                ?: s.takes.lastOrNull()?.let { (it["mediaKey"] as JsonPrimitive).content } ?: fail(400, "CO_READING_TAKE_REQUIRED", "nothing was recorded")
            s.workKey = key
            s.durationMs = (call.optLong("mixedDurationMs") ?: s.takes.sumOf { (it["durationMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0 }).toInt().coerceAtLeast(1)
            s.state = "completed"
            s.completedAt = now()
            s.card.state = "completed"
            s.card.revision++
            changed(s, call.accountId)
            val dir = direction(s)
            backend.area<ChatArea>().postMessage(s.card.spaceId, call.accountId, "card", s.card.text.title, json(
                "cardType" to "co-reading-result-card", "cardId" to s.card.id, "workId" to "work_${s.id}", "title" to s.card.text.title,
                "author" to s.card.text.author, "direction" to dir, "navigation" to json("canOpen" to true), "durationMs" to s.durationMs,
                "contentId" to s.card.text.id, "status" to "completed", "sessionMode" to s.mode, "spaceId" to s.card.spaceId,
                "actorAccountId" to call.accountId, "publishedAt" to s.completedAt.toString(),
            ))
            json(
                "session" to sessionJson(s), "card" to cardJson(s.card),
                "work" to json(
                    "workId" to "work_${s.id}", "mode" to s.mode, "contentVersionRef" to ref(s.card.text),
                    "authorKind" to "user", "scope" to "space", "source" to "co_reading_session",
                ),
            )
        }
        routes.get("/memory-album/co-reading") { call ->
            val category = call.query["category"] ?: "all"
            val items = works(call.accountId).filter { category == "all" || category(it, call.accountId) == category }
            json(
                "items" to items.map { workItem(it, call.accountId) }, "hasMore" to false,
                "categories" to listOf("all" to "全部", "two_person" to "两人共读", "read_for_partner" to "读给TA",
                    "partner_read_for_me" to "TA读给我", "read_for_self" to "自己读").map { json("id" to it.first, "label" to it.second) },
            )
        }
        routes.get("/memory-album/co-reading/{workId}") { call ->
            val s = work(call)
            JsonObject(workItem(s, call.accountId) + json(
                "media" to json("signedUrl" to mediaUrl(s.workKey!!), "durationMs" to s.durationMs, "mimeType" to backend.media(s.workKey!!)?.mimeType),
                "readers" to listOf(direction(s)["reader"]),
            ))
        }
        routes.delete("/memory-album/co-reading/{workId}/view") { call ->
            work(call).hiddenFor += call.accountId
            json("workId" to call.params["workId"], "removed" to true)
        }
        routes.get("/co-reading/media/{key}") { call ->
            val key = call.params.getValue("key")
            val media = backend.media(key)?.takeIf { call.query["sig"] == AccountArea.sha256("co-reading:$key") } ?: fail(404, "NOT_FOUND", "media not found")
            Reply(200, media.bytes ?: ByteArray(0), media.mimeType)
        }
    }
}
