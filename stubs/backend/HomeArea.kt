package backend

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Home and the relationship ring: `/home/snapshot` (binding, presence and the credit projection from
 * the commerce state) and `/relationship-ring` with its feedback. The ring's 8 dimensions count the
 * pair's activity that the stand-in has served (each account's calls, seen through [Backend.observers]).
 */
class HomeArea(private val backend: Backend) : Area {
    /** What each account did per day, per ring dimension (chat words count their characters). */
    private val activity = mutableMapOf<String, MutableMap<Pair<LocalDate, String>, Int>>()
    val feedback = mutableListOf<JsonObject>()

    override fun register(routes: Routes) {
        backend.observers += { call, status ->
            val accountId = call.bearer?.let { backend.sessions[it]?.accountId }
            if (accountId != null && status in 200..299 && call.method == "POST") {
                val text = runCatching { call.optString("text") ?: call.optString("content") }.getOrNull().orEmpty()
                val seen = when {
                    call.path.startsWith("/life-capsule/setlog/submissions") -> listOf("setlog" to 1)
                    call.path.startsWith("/life-capsule/") && call.path.endsWith("/items") -> listOf("life_screen" to 1)
                    call.path == "/messages/text" -> listOfNotNull("dual_chat_words" to text.length,
                        ("say_love" to 1).takeIf { "爱" in text }, ("say_goodnight" to 1).takeIf { "晚安" in text })
                    call.path == "/interactions" -> listOf("pet_interaction" to 1)
                    call.path.startsWith("/devices/") && "interaction" in call.path -> listOf("hardware_partner_interaction" to 1)
                    call.path.startsWith("/ai-chat") -> listOf("private_pet_chat" to 1)
                    else -> emptyList()
                }
                val day = LocalDate.now(ZONE)
                seen.forEach { (key, n) -> activity.getOrPut(accountId) { mutableMapOf() }.merge(day to key, n, Int::plus) }
            }
        }
        routes.get("/home/snapshot", ::homeSnapshot)
        routes.get("/relationship-ring", ::ring)
        routes.post("/relationship-ring/feedback") { call ->
            backend.area<BindingArea>().requireRelationship(call)
            feedback += call.body
            json("feedbackId" to "rfb_" + Backend.randomToken(20), "replayed" to false)
        }
    }

    private fun homeSnapshot(call: Call): JsonElement {
        val session = call.session
        val accounts = backend.area<AccountArea>()
        val space = accounts.activeSpace(session.accountId)
        val appOnline = backend.sockets[session.accountId].orEmpty().isNotEmpty()
        val devices = backend.area<DeviceArea>()
        val paired = devices.devices.values.filter { it.accountId == session.accountId }
        val now = now()
        return json(
            "availability" to json("totalOnline" to appOnline, "deviceOnline" to paired.any(devices::online), "appOnline" to appOnline),
            "binding" to json(
                "accountId" to session.accountId, "endpointId" to session.endpointId, "activeSpaceId" to space?.spaceId,
                "activeSpaceType" to space?.spaceType, "deviceBinding" to if (paired.isEmpty()) "none" else "bound",
            ),
            "presence" to if (appOnline) "present" else "away", "homepageEligible" to (accounts.account(session.accountId).nickname != null),
            "ttlMs" to AccountArea.HOME_TTL_MS, "snapshotAt" to now.toString(), "expiresAt" to now.plusMillis(AccountArea.HOME_TTL_MS).toString(),
            "truthSource" to "backend", "pelvaniaCredit" to credit(session.accountId, now),
        )
    }

    /** The client energy projection of the account's credits today (the wallet's available credits). */
    private fun credit(accountId: String, now: Instant): JsonObject {
        val remaining = backend.area<CommerceArea>().availableCredits(accountId)
        return json(
            "snapshotVersion" to "pelvania_client_energy_projection.v1", "accountId" to accountId, "productCode" to "pelvania",
            "quotaPoolCode" to "pelvania_credits", "todayRemainingEnergy" to remaining, "localDate" to LocalDate.now(ZONE).toString(),
            "timezone" to "Asia/Shanghai", "expiresAt" to now.plusMillis(AccountArea.HOME_TTL_MS).toString(), "asOf" to now.toString(),
            "stateVersion" to "credits-$remaining", "status" to if (remaining > 0) "available" else "exhausted",
        )
    }

    private class Period(val id: String, val start: LocalDate, val end: LocalDate)

    private fun ring(call: Call): JsonElement {
        val space = backend.area<BindingArea>().requireRelationship(call)
        val level = call.query["viewLevel"]?.takeIf { it in setOf("year", "month", "week") } ?: fail(400, "INVALID_VIEW_LEVEL", "viewLevel is year, month or week")
        val today = LocalDate.now(ZONE)
        val date = call.query["anchorDate"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: fail(400, "INVALID_ANCHOR_DATE", "anchorDate is YYYY-MM-DD") } ?: today
        val anchor = when (level) {
            "year" -> Period("${date.year}", date.withDayOfYear(1), date.with(TemporalAdjusters.lastDayOfYear()))
            "month" -> month(date)
            else -> week(date)
        }
        val children = generateSequence(anchor.start) { it.plusDays(1) }.takeWhile { it <= anchor.end && it <= today }
            .map { when (level) { "year" -> month(it); "month" -> week(it); else -> Period(it.toString(), it, it) } }
            .distinctBy { it.id }
            .map { Period(it.id, maxOf(it.start, anchor.start), minOf(it.end, anchor.end)) }.toList()
        if (children.isEmpty()) fail(404, "RING_PERIOD_NOT_STARTED", "no ring for a period that has not started")
        val me = call.accountId
        val partner = space.partnerOf(me)
        fun count(accountId: String, key: String, p: Period) =
            activity[accountId].orEmpty().filter { (k, _) -> k.second == key && k.first in p.start..p.end }.values.sum()
        val top = DIMENSIONS.associateWith { key -> children.maxOf { p -> maxOf(count(me, key, p), count(partner, key, p)) }.coerceAtLeast(1) }
        fun value(accountId: String, key: String, p: Period): JsonObject {
            val n = count(accountId, key, p)
            val score = n.toDouble() / top.getValue(key)
            return if (key == "private_pet_chat") json("band" to when { n == 0 -> "none"; n < 5 -> "light"; else -> "frequent" }, "normalizedScore" to score)
            else json("value" to n, "normalizedScore" to score)
        }
        val childLevel = mapOf("year" to "month", "month" to "week", "week" to "day").getValue(level)
        val curves = children.map { p ->
            json(
                "curveId" to "${space.id}:$childLevel:${p.id}", "periodId" to p.id, "periodLevel" to childLevel,
                "range" to json("startDate" to p.start.toString(), "endDate" to p.end.toString()),
                "includedProductDays" to (p.start.datesUntil(minOf(p.end, today).plusDays(1)).count()),
                "maturity" to if (p.end < today) "final" else "preview", "projectionVersion" to PROJECTION, "policyVersion" to "ring-policy.v1",
                "baseline" to json("semanticScore" to 0), "dimensions" to DIMENSIONS.map { json("key" to it, "self" to value(me, it, p), "partner" to value(partner, it, p)) },
            )
        }
        return json(
            "contractVersion" to "1.0.0", "relationshipSegmentId" to space.id, "surface" to "active", "viewLevel" to level,
            "anchor" to json("periodId" to anchor.id, "startDate" to anchor.start.toString(), "endDate" to anchor.end.toString()),
            "timezone" to "Asia/Shanghai", "maturity" to if (anchor.end < today) "final" else "preview", "projectionVersion" to PROJECTION,
            "etag" to AccountArea.sha256(curves.toString()).take(16), "curves" to curves,
        )
    }

    private fun month(date: LocalDate) =
        Period("%d-%02d".format(date.year, date.monthValue), date.withDayOfMonth(1), date.with(TemporalAdjusters.lastDayOfMonth()))

    private fun week(date: LocalDate): Period {
        val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return Period("%d-W%02d".format(monday.get(IsoFields.WEEK_BASED_YEAR), monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)), monday, monday.plusDays(6))
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        const val PROJECTION = "ring-projection.v1"
        val DIMENSIONS = listOf(
            "setlog", "life_screen", "dual_chat_words", "pet_interaction", "hardware_partner_interaction", "private_pet_chat", "say_love", "say_goodnight",
        )
    }
}
