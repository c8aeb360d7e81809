package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Companion probe (探探) of a bound pair: one account writes a probe candidate and sends it, which opens
 * a thread whose turn awaits the other account; the recipient replies (a reply candidate, then its send)
 * or declines, which closes the thread. A turn is delivered awaiting action (this stand-in has no unopened
 * stage). No reflection sessions.
 */
class CompanionArea(private val backend: Backend) : Area {
    private class Candidate(val id: String, val spaceId: String, val owner: String, val target: String, val kind: String,
        val parentTurnId: String?, val body: String, val threadId: String?) {
        val createdAt: String = now().toString()
        var consumedTurnId: String? = null
    }

    private class Turn(val id: String, val threadId: String, val parentTurnId: String?, val actor: String, val recipient: String,
        val index: Int, val body: String) {
        val sentAt: String = now().toString()
        var status = "awaiting_action"
        var repliedAt: String? = null
        var declinedAt: String? = null
    }

    private class ProbeThread(val id: String, val spaceId: String, val initiator: String, val target: String) {
        val createdAt: String = now().toString()
        var updatedAt = createdAt
        var status = "active"
        var terminalAt: String? = null
        val turns = mutableListOf<Turn>()
    }

    private val candidates = mutableMapOf<String, Candidate>()
    private val threads = mutableMapOf<String, ProbeThread>()

    override fun register(routes: Routes) {
        routes.post("/companion-probe-candidates") { call ->
            val space = backend.area<BindingArea>().requireRelationship(call, call.string("spaceId"))
            candidateResponse(Candidate(id("pc"), space.id, call.accountId, space.partnerOf(call.accountId), "initial", null, call.string("body"), null))
        }
        routes.post("/companion-probes/{id}/reply-candidates") { call ->
            val thread = thread(call)
            val turn = thread.turns.last().takeIf { it.recipient == call.accountId && it.status == "awaiting_action" }
                ?: fail(409, "PROBE_TURN_NOT_ACTIONABLE", "no turn awaits your reply")
            candidateResponse(Candidate(id("pc"), thread.spaceId, call.accountId, turn.actor, "reply", turn.id, call.string("body"), thread.id))
        }
        routes.post("/companion-probe-candidates/{id}/send", ::send)
        routes.get("/companion-probes") { call ->
            val space = backend.area<BindingArea>().requireRelationship(call, call.query["spaceId"])
            val items = threads.values.filter { it.spaceId == space.id && (call.query["status"] ?: it.status) == it.status }.reversed()
            json("items" to items.take(call.query["limit"]?.toIntOrNull() ?: 20).map(::thread), "hasMore" to false)
        }
        routes.get("/companion-probes/{id}") { call ->
            val thread = thread(call)
            json("schemaVersion" to "companion-probe-thread-detail.v1", "thread" to thread(thread),
                "turns" to thread.turns.map { projection(it, call.accountId) }, "reflectionAccess" to "none")
        }
        routes.post("/companion-probes/{id}/turns/{turnId}/actions") { call ->
            val thread = thread(call)
            val turn = thread.turns.lastOrNull { it.id == call.params["turnId"] && it.recipient == call.accountId && it.status == "awaiting_action" }
                ?: fail(409, "PROBE_TURN_NOT_ACTIONABLE", "this turn does not await your action")
            if (call.string("action") != "decline") fail(400, "UNSUPPORTED_ACTION", "only decline is acted on here")
            turn.status = "declined"
            turn.declinedAt = now().toString()
            thread.status = "closed_declined"
            thread.terminalAt = turn.declinedAt
            thread.updatedAt = turn.declinedAt!!
            json("schemaVersion" to "companion-probe-turn-action.v1", "action" to "decline", "thread" to thread(thread), "turn" to turn(turn), "replayed" to false)
        }
    }

    private fun send(call: Call): JsonObject {
        val candidate = candidates[call.params["id"]]?.takeIf { it.owner == call.accountId } ?: fail(404, "NOT_FOUND", "no such candidate")
        if (candidate.consumedTurnId != null) fail(409, "CANDIDATE_CONSUMED", "this candidate was sent already")
        val thread = candidate.threadId?.let { threads[it] }
            ?: ProbeThread(id("pt"), candidate.spaceId, candidate.owner, candidate.target).also { threads[it.id] = it }
        thread.turns.lastOrNull()?.let { it.status = "replied"; it.repliedAt = now().toString() }
        val turn = Turn(id("ptu"), thread.id, candidate.parentTurnId, candidate.owner, candidate.target, thread.turns.size + 1, candidate.body)
        thread.turns += turn
        thread.updatedAt = turn.sentAt
        candidate.consumedTurnId = turn.id
        val now = now().toString()
        val intent = json("id" to id("psi"), "candidateId" to candidate.id, "actorAccountId" to call.accountId,
            "idempotencyKey" to (call.headers["Idempotency-Key"] ?: candidate.id), "status" to "succeeded", "attemptCount" to 1,
            "retryDeadlineAt" to now, "resolvedThreadId" to thread.id, "succeededTurnId" to turn.id, "createdAt" to now,
            "updatedAt" to now, "succeededAt" to now)
        return json("schemaVersion" to "companion-probe-send.v1", "candidate" to candidate(candidate), "sendIntent" to intent,
            "turn" to turn(turn), "thread" to thread(thread), "replayed" to false)
    }

    private fun candidateResponse(candidate: Candidate): JsonObject {
        candidates[candidate.id] = candidate
        return json("schemaVersion" to "companion-probe-candidate.v1", "resolution" to "candidate_created",
            "candidate" to candidate(candidate), "replayed" to false)
    }

    private fun thread(call: Call): ProbeThread = threads[call.params["id"]]?.also {
        backend.area<BindingArea>().requireRelationship(call, it.spaceId)
    } ?: fail(404, "NOT_FOUND", "no such probe thread")

    private fun id(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "")

    /** An object without its null fields (the parsers refuse a present-but-null optional field). */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(json(*pairs).filterValues { it != JsonNull })

    private fun thread(thread: ProbeThread) = obj("id" to thread.id, "spaceId" to thread.spaceId, "initiatorAccountId" to thread.initiator,
        "targetAccountId" to thread.target, "status" to thread.status, "turnCount" to thread.turns.size,
        "currentTurnId" to thread.turns.lastOrNull()?.id, "createdAt" to thread.createdAt, "updatedAt" to thread.updatedAt,
        "currentActionDeadlineAt" to Instant.parse(thread.updatedAt).plusSeconds(DAY).toString().takeIf { thread.status == "active" },
        "absoluteDeadlineAt" to Instant.parse(thread.createdAt).plusSeconds(7 * DAY).toString(), "terminalAt" to thread.terminalAt)

    private fun turn(turn: Turn) = obj("id" to turn.id, "probeThreadId" to turn.threadId, "parentTurnId" to turn.parentTurnId,
        "spaceId" to threads.getValue(turn.threadId).spaceId, "actorAccountId" to turn.actor, "recipientAccountId" to turn.recipient,
        "turnIndex" to turn.index, "status" to turn.status, "body" to turn.body, "policyVersion" to POLICY, "createdAt" to turn.sentAt,
        "sentAt" to turn.sentAt, "repliedAt" to turn.repliedAt, "declinedAt" to turn.declinedAt)

    private fun projection(turn: Turn, viewer: String) = obj("probeTurnId" to turn.id, "probeThreadId" to turn.threadId,
        "spaceId" to threads.getValue(turn.threadId).spaceId, "senderAccountId" to turn.actor, "recipientAccountId" to turn.recipient,
        "turnIndex" to turn.index, "status" to turn.status, "body" to turn.body,
        "viewerRole" to when (viewer) { turn.actor -> "sender"; turn.recipient -> "recipient"; else -> "none" },
        "allowedActions" to if (viewer == turn.recipient && turn.status == "awaiting_action") listOf("reply", "decline") else emptyList(),
        "createdAt" to turn.sentAt, "sentAt" to turn.sentAt, "repliedAt" to turn.repliedAt, "declinedAt" to turn.declinedAt)

    private fun candidate(candidate: Candidate) = obj("id" to candidate.id, "spaceId" to candidate.spaceId,
        "ownerAccountId" to candidate.owner, "targetAccountId" to candidate.target, "candidateKind" to candidate.kind,
        "parentTurnId" to candidate.parentTurnId, "version" to 1, "status" to if (candidate.consumedTurnId == null) "current" else "consumed",
        "body" to candidate.body, "consumedTurnId" to candidate.consumedTurnId, "policyVersion" to POLICY,
        "createdAt" to candidate.createdAt, "updatedAt" to candidate.createdAt,
        "expiresAt" to Instant.parse(candidate.createdAt).plusSeconds(DAY).toString())

    private companion object {
        const val DAY = 24 * 3600L
        const val POLICY = "probe-policy.v1"
    }
}
