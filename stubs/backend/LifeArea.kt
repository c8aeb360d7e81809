package backend

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Life features: 同拍 (hourly two-second clips, the setlog) and 瞬间 (three prompted photos and a voice
 * postcard a day), in the pair's relationship space or an account's personal one. Days, dates and
 * months are computed from what the accounts uploaded; the capture window is each account's settings,
 * the day's prompts come from [PROMPTS] (data). Product dates are Asia/Shanghai days.
 */
class LifeArea(private val backend: Backend) : Area {
    private class Clip(val id: String, val owner: String, val scope: String, val date: String, val hour: Int, val mediaId: String) {
        var caption = ""
    }

    private class Moment(val id: String, val owner: String, val scope: String, val date: String, val position: String, val mediaId: String)

    private class Settings(var enabled: Boolean = true, var start: Int = 0, var end: Int = 24)

    private val clips = mutableListOf<Clip>()
    private val moments = mutableListOf<Moment>()
    private val settings = mutableMapOf<String, Settings>()
    private val sessions = mutableMapOf<String, Triple<String, String, Int>>()

    override fun register(routes: Routes) {
        routes.get("/life-capsule/settings") { call -> settingsJson(settingsOf(call.accountId)) }
        routes.patch("/life-capsule/settings", ::patchSettings)
        routes.get("/life-capsule/days/{date}") { call -> day(call, scopeOf(call), date(call.params.getValue("date"))) }
        routes.get("/life-capsule/dates", ::dates)
        routes.get("/life-capsule/monthly/{month}/{weekday}", ::monthly)
        routes.post("/life-capsule/setlog/capture-sessions", ::captureSession)
        routes.post("/life-capsule/setlog/submissions", ::submit)
        routes.patch("/life-capsule/setlog/items/{id}", ::caption)
        routes.post("/life-capsule/moment/items", ::addMoment)
        routes.delete("/life-capsule/items/{id}", ::deleteItem)
    }

    /** The call's scope: the pair's space it names (checked), or the caller's personal scope. */
    private fun scopeOf(call: Call): String {
        val spaceId = call.query["relationshipSegmentId"] ?: call.headers["x-pelvania-relationship-space-id"]
        return spaceId?.let { backend.area<BindingArea>().requireRelationship(call, it).id } ?: "personal:${call.accountId}"
    }

    private fun members(call: Call, scope: String): List<Pair<String, String>> =
        listOf("self" to call.accountId) + (backend.area<BindingArea>().space(scope)?.let { listOf("partner" to it.partnerOf(call.accountId)) } ?: emptyList())

    private fun settingsOf(accountId: String) = settings.getOrPut(accountId) { Settings() }

    private fun settingsJson(s: Settings) = json("account" to json(
        "setlogNotificationEnabled" to s.enabled, "setlogNotificationStartHour" to s.start, "setlogNotificationEndHour" to s.end,
    ))

    private fun patchSettings(call: Call): Any {
        val s = settingsOf(call.accountId)
        val start = call.optLong("setlogNotificationStartHour")?.toInt() ?: s.start
        val end = call.optLong("setlogNotificationEndHour")?.toInt() ?: s.end
        if (start !in 0..23 || end !in 1..24 || start >= end) fail(400, "INVALID_REQUEST", "capture window must be 0 <= start < end <= 24")
        s.enabled = call.optBoolean("setlogNotificationEnabled") ?: s.enabled
        s.start = start
        s.end = end
        return settingsJson(s)
    }

    private fun now() = ZonedDateTime.now(ZONE)

    private fun date(text: String): String = runCatching { LocalDate.parse(text).toString() }.getOrNull()
        ?.takeIf { it == text } ?: fail(400, "INVALID_REQUEST", "productDate must be YYYY-MM-DD")

    private fun clipJson(clip: Clip, role: String) = json(
        "itemId" to clip.id, "productDate" to clip.date, "hour" to clip.hour, "role" to role, "durationMs" to 2000,
        "caption" to clip.caption, "systemLabel" to "%02d:00".format(clip.hour), "media" to json("mediaId" to clip.mediaId, "kind" to "video"),
    )

    private fun slots(call: Call, scope: String, date: String): List<Any> {
        val who = members(call, scope).toMap()
        val dual = who.size == 2
        val now = now()
        return (0..23).map { hour ->
            fun clip(role: String) = who[role]?.let { owner -> clips.lastOrNull { it.scope == scope && it.owner == owner && it.date == date && it.hour == hour } }
            val self = clip("self")
            val partner = clip("partner")
            val today = now.toLocalDate().toString()
            val state = when {
                self != null || partner != null -> "retained"
                date > today || (date == today && hour > now.hour) -> "future"
                date == today && hour == now.hour -> "current"
                else -> "missing"
            }
            json(
                "hour" to hour, "state" to state, "selfMissingCaption" to null, "partnerMissingCaption" to null,
                "relationship" to json("mode" to if (dual) "dual" else "single", "segmentId" to scope.takeIf { dual }, "segmentState" to if (dual) "active" else "personal"),
                "self" to self?.let { clipJson(it, "self") }, "partner" to partner?.let { clipJson(it, "partner") },
            )
        }
    }

    private fun segment(scope: String) = scope.takeUnless { it.startsWith("personal:") }

    private fun momentJson(item: Moment?, role: String, position: String, date: String) = json(
        "itemId" to (item?.id ?: "missing-$role-$position-$date"), "position" to position, "productDate" to date, "role" to role,
        "state" to if (item != null) "retained" else "missing",
        "media" to item?.let { json("kind" to if (position == "voice") "audio" else "image", "mediaId" to it.mediaId) },
    )

    private fun day(call: Call, scope: String, date: String): Any {
        val prompts = PROMPTS[LocalDate.parse(date).toEpochDay().mod(PROMPTS.size)]
        return json(
            "productDate" to date, "timezone" to "Asia/Shanghai", "relationshipSegmentId" to segment(scope),
            "slots" to slots(call, scope, date),
            "promptSnapshot" to json(
                "productDate" to date, "snapshotId" to "prompts-$date", "version" to "v1",
                "prompts" to prompts.mapIndexed { i, text -> json("position" to "photo_${i + 1}", "text" to text) },
            ),
            "moment" to json("members" to members(call, scope).map { (role, owner) ->
                fun item(position: String) = moments.lastOrNull { it.scope == scope && it.owner == owner && it.date == date && it.position == position }
                json(
                    "memberRole" to role, "photos" to (1..3).map { "photo_$it" }.map { momentJson(item(it), role, it, date) },
                    "voice" to momentJson(item("voice"), role, "voice", date),
                )
            }),
        )
    }

    private fun dates(call: Call): Any {
        val scope = scopeOf(call)
        val month = call.query["month"]?.takeIf { Regex("""\d{4}-(0[1-9]|1[0-2])""").matches(it) } ?: fail(400, "INVALID_REQUEST", "month must be YYYY-MM")
        val owners = members(call, scope).map { it.second }
        val setlog = clips.filter { it.scope == scope && it.owner in owners && it.date.startsWith(month) }.map { it.date }.toSet()
        val moment = moments.filter { it.scope == scope && it.owner in owners && it.date.startsWith(month) }.map { it.date }.toSet()
        return json(
            "timezone" to "Asia/Shanghai", "month" to month, "relationshipSegmentId" to segment(scope),
            "dates" to (setlog + moment).sorted().map { json("productDate" to it, "hasSetlog" to (it in setlog), "hasMoment" to (it in moment)) },
        )
    }

    private fun monthly(call: Call): Any {
        val scope = scopeOf(call)
        val month = runCatching { YearMonth.parse(call.params.getValue("month")) }.getOrNull() ?: fail(400, "INVALID_REQUEST", "month must be YYYY-MM")
        val weekday = call.params.getValue("weekday").toIntOrNull()?.takeIf { it in 0..6 } ?: fail(400, "INVALID_REQUEST", "weekday must be 0..6")
        val days = (1..month.lengthOfMonth()).map(month::atDay).filter { it.dayOfWeek.value % 7 == weekday }
        return json(
            "month" to month.toString(), "weekday" to weekday, "timezone" to "Asia/Shanghai", "relationshipSegmentId" to segment(scope),
            "days" to days.map { json("productDate" to it.toString(), "weekday" to weekday, "slots" to slots(call, scope, it.toString())) },
        )
    }

    private fun captureSession(call: Call): Any {
        val scope = scopeOf(call)
        val now = now()
        val s = settingsOf(call.accountId)
        // The window's last hour up to now, as the app's capture policy offers it.
        val hour = (s.start until s.end).lastOrNull { it <= now.hour } ?: return json("accepted" to false, "sessionId" to null)
        val id = "cap_" + UUID.randomUUID()
        sessions[id] = Triple(call.accountId, scope, hour)
        return json("accepted" to true, "sessionId" to id, "hour" to hour)
    }

    private fun ownMedia(call: Call, purpose: String): String {
        val mediaId = call.obj("media").str("mediaId") ?: fail(400, "INVALID_REQUEST", "media.mediaId is required")
        backend.media(mediaId)?.takeIf { it.ownerId == call.accountId && it.purpose == purpose } ?: fail(404, "NOT_FOUND", "no such uploaded media")
        return mediaId
    }

    private fun submit(call: Call): Any {
        val (owner, scope, hour) = sessions[call.string("captureSessionId")]?.takeIf { it.first == call.accountId && it.second == scopeOf(call) }
            ?: fail(404, "NOT_FOUND", "no such capture session")
        val date = now().toLocalDate().toString()
        clips.removeIf { it.scope == scope && it.owner == owner && it.date == date && it.hour == hour }
        val clip = Clip("clip_" + UUID.randomUUID(), owner, scope, date, hour, ownMedia(call, "setlog-clip")).also { clips += it }
        return json("item" to clipJson(clip, "self"), "productDate" to date)
    }

    private fun caption(call: Call): Any {
        val clip = clips.firstOrNull { it.id == call.params["id"] && it.owner == call.accountId } ?: fail(404, "NOT_FOUND", "no such clip")
        val caption = call.optString("caption") ?: fail(400, "INVALID_REQUEST", "caption is required")
        if (caption.length > 40) fail(400, "INVALID_REQUEST", "caption is too long")
        clip.caption = caption
        return clipJson(clip, "self")
    }

    private fun addMoment(call: Call): Any {
        val scope = scopeOf(call)
        val date = date(call.string("productDate"))
        val position = call.string("position").takeIf { it in setOf("photo_1", "photo_2", "photo_3", "voice") } ?: fail(400, "INVALID_REQUEST", "position is invalid")
        if (date != now().toLocalDate().toString()) fail(409, "DAY_CLOSED", "only today's moment can be changed")
        if (position != "voice" && call.optString("promptSnapshotId") != "prompts-$date") fail(409, "PROMPT_SNAPSHOT_STALE", "prompt snapshot is not today's")
        val mediaId = ownMedia(call, if (position == "voice") "moment-voice" else "moment-photo")
        moments.removeIf { it.scope == scope && it.owner == call.accountId && it.date == date && it.position == position }
        val item = Moment("mom_" + UUID.randomUUID(), call.accountId, scope, date, position, mediaId).also { moments += it }
        return momentJson(item, "self", position, date)
    }

    private fun deleteItem(call: Call): Any {
        val id = call.params.getValue("id")
        if (!moments.removeIf { it.id == id && it.owner == call.accountId } && !clips.removeIf { it.id == id && it.owner == call.accountId }) {
            fail(404, "NOT_FOUND", "no such item")
        }
        return json("itemId" to id, "deleted" to true)
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

        /** The day's three photo prompts, taken in turn by date. */
        val PROMPTS = listOf(
            listOf("今天看到的第一抹颜色", "你手边的一杯喝的", "窗外的天空"),
            listOf("今天走过的一段路", "让你笑了一下的东西", "晚饭的样子"),
            listOf("此刻桌面的一角", "今天的鞋子", "睡前的灯光"),
        )
    }
}
