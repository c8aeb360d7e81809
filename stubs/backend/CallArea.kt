/*
 * Keeps call sessions in memory, keyed by id, and allows at most one non-ended session per space.
 * A session moves from ringing to accepted when the callee accepts, then to active once both
 * members have joined; reject, cancel and leave each end it. Every change bumps the session's
 * version through touch. The private publish sends each event with the session's shared fields to
 * each account concerned.
 */
package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * Voice and video calls of a bound pair: call sessions and their verbs. Each change queues the call
 * event (`call.invited|accepted|connected|ended|handled_elsewhere`) for the account it concerns, which
 * [Backend.publish] also pushes over the `/realtime` signalling WebSocket. `join` hands out an
 * rtcContext whose serverUrl is this stand-in's own origin: the LiveKit media server is a plain
 * stand-in that is not there (a host JVM can't load WebRTC, so the app never gets past the room connect).
 */
class CallArea(private val backend: Backend) : Area {
    class CallSession(
        val id: String, val spaceId: String, val initiatorId: String, val calleeId: String, val mediaMode: String,
        val activityType: String, val coReadingSessionId: String?,
    ) {
        val createdAt: Instant = now()
        var status = "ringing"
        var updatedAt: Instant = createdAt
        var startedAt: Instant? = null
        var endedAt: Instant? = null
        var endReason: String? = null
        var handledByEndpointId: String? = null
        var version = 1L
        val nonce = Backend.randomToken(16)
        val joined = linkedMapOf<String, String>()
        val left = mutableSetOf<String>()
        fun other(accountId: String) = if (accountId == initiatorId) calleeId else initiatorId
    }

    private val calls = mutableMapOf<String, CallSession>()

    override fun register(routes: Routes) {
        routes.post("/spaces/{id}/call-sessions", ::create)
        routes.post("/call-sessions/{id}/accept") { call -> verb(call, callee = true) { session, _ -> accept(call, session) } }
        routes.post("/call-sessions/{id}/reject") { call -> verb(call, callee = true) { session, _ -> end(session, call.accountId, "rejected") } }
        routes.post("/call-sessions/{id}/cancel") { call -> verb(call, callee = false) { session, _ -> end(session, call.accountId, "cancelled") } }
        routes.post("/call-sessions/{id}/join") { call -> join(call) }
        routes.post("/call-sessions/{id}/leave") { call -> leave(call) }
    }

    private fun create(call: Call): JsonObject {
        val space = backend.area<BindingArea>().requireRelationship(call, call.params.getValue("id"))
        val mediaMode = call.string("mediaMode").takeIf { it == "voice" || it == "video" } ?: fail(400, "INVALID_REQUEST", "mediaMode must be voice or video")
        return shape(open(space.id, call.accountId, space.partnerOf(call.accountId), mediaMode, call.optString("activityType") ?: "other", call.optString("coReadingSessionId")))
    }

    /** A ringing call with its invitation queued for the callee: a created call, or the one a together reading opens. */
    fun open(spaceId: String, initiatorId: String, calleeId: String, mediaMode: String, activityType: String, coReadingSessionId: String?): CallSession {
        if (calls.values.any { it.spaceId == spaceId && it.status != "ended" }) fail(409, "CALL_BUSY", "another call is in progress in this space")
        val session = CallSession("cal_" + UUID.randomUUID().toString().replace("-", ""), spaceId, initiatorId, calleeId, mediaMode, activityType, coReadingSessionId)
        calls[session.id] = session
        val until = session.createdAt.plusSeconds(RING_SECONDS).toString()
        publish(session, session.calleeId, "call.invited", "expiresAt" to until)
        publish(session, session.calleeId, "notification.event", "kind" to "call_invitation", "targetAccountId" to session.calleeId,
            "eventIdentity" to "call_invitation:${session.id}:v1", "aggregateIdentity" to "call:${session.id}", "clearIdentity" to "call:${session.id}",
            "validUntil" to until, "privacyMode" to "private", "destination" to json("type" to "call", "id" to session.id),
            "presentation" to json("mediaMode" to session.mediaMode, "privacyMode" to "private", "title" to "来电邀请"))
        return session
    }

    /** A ringing call's accept, reject or cancel: by the callee ([callee]) or by the caller. */
    private fun verb(call: Call, callee: Boolean, action: (CallSession, Call) -> Unit): JsonObject {
        val session = member(call)
        if (call.accountId != (if (callee) session.calleeId else session.initiatorId)) fail(403, "FORBIDDEN", "not this call's ${if (callee) "callee" else "caller"}")
        if (session.status != "ringing") fail(409, "CALL_NOT_RINGING", "call session is no longer ringing")
        action(session, call)
        return shape(session)
    }

    private fun accept(call: Call, session: CallSession) {
        session.status = "accepted"
        session.handledByEndpointId = call.session.endpointId
        touch(session)
        publish(session, session.initiatorId, "call.accepted", "acceptedAt" to session.updatedAt.toString(), "acceptedByEndpointId" to call.session.endpointId)
        publish(session, session.calleeId, "call.handled_elsewhere", "reason" to "accepted", "handledByEndpointId" to call.session.endpointId)
    }

    private fun end(session: CallSession, actorId: String, reason: String) {
        session.status = "ended"
        session.endReason = reason
        session.endedAt = now()
        touch(session)
        listOf(session.initiatorId, session.calleeId).forEach { publish(session, it, "call.ended", "reason" to reason, "endedByAccountId" to actorId) }
    }

    private fun join(call: Call): JsonObject {
        val session = member(call)
        if (session.status !in setOf("accepted", "active")) fail(409, "CALL_NOT_JOINABLE", "call session is not joinable")
        session.joined[call.accountId] = call.session.endpointId
        touch(session)
        if (session.status == "accepted" && session.joined.keys.containsAll(listOf(session.initiatorId, session.calleeId))) {
            session.status = "active"
            session.startedAt = session.updatedAt
            listOf(session.initiatorId, session.calleeId).forEach { publish(session, it, "call.connected", "startedAt" to session.startedAt.toString()) }
        }
        return JsonObject(shape(session) + json("rtcContext" to json(
            "provider" to "livekit", "serverUrl" to backend.url, "roomId" to "room_${session.id}", "roomName" to "room_${session.id}",
            "participantIdentity" to call.accountId, "accessToken" to Backend.randomToken(40),
            "tokenExpiresAt" to now().plusSeconds(3600).toString(),
            "scope" to json("accountId" to call.accountId, "endpointId" to call.session.endpointId, "spaceId" to session.spaceId, "callSessionId" to session.id),
        )))
    }

    private fun leave(call: Call): JsonObject {
        val session = member(call)
        if (session.status == "ended" || call.accountId !in session.joined || call.accountId in session.left) {
            fail(409, "CALL_NOT_LEAVEABLE", "call session is not leaveable")
        }
        session.left += call.accountId
        end(session, call.accountId, "hangup")
        return shape(session)
    }

    private fun member(call: Call): CallSession {
        val session = calls[call.params.getValue("id")] ?: fail(404, "NOT_FOUND", "no such call session")
        if (call.accountId != session.initiatorId && call.accountId != session.calleeId) fail(404, "NOT_FOUND", "no such call session")
        return session
    }

    private fun touch(session: CallSession) {
        session.updatedAt = now()
        session.version++
    }

    private fun publish(session: CallSession, accountId: String, topic: String, vararg extra: Pair<String, Any?>) {
        backend.publish(accountId, topic, json(
            "callSessionId" to session.id, "sessionId" to session.id, "accountId" to accountId, "spaceId" to session.spaceId,
            "mediaMode" to session.mediaMode, "coReadingSessionId" to session.coReadingSessionId, "occurredAt" to now().toString(),
            "schemaVersion" to 1, "aggregateVersion" to session.version, "actionNonce" to session.nonce, "callCreatedAt" to session.createdAt.toString(), *extra,
        ), session.id)
    }

    private fun shape(session: CallSession) = json(
        "id" to session.id, "spaceId" to session.spaceId, "initiatorAccountId" to session.initiatorId, "mediaMode" to session.mediaMode,
        "status" to session.status, "rtcRoomId" to "room_${session.id}", "activitySessionId" to session.coReadingSessionId,
        "ringTargets" to listOf(session.calleeId),
        "participants" to session.joined.map { (accountId, endpointId) ->
            json("accountId" to accountId, "endpointId" to endpointId, "leftAt" to session.endedAt?.takeIf { accountId in session.left }?.toString())
        },
        "handledByEndpointId" to session.handledByEndpointId, "startedAt" to session.startedAt?.toString(),
        "createdAt" to session.createdAt.toString(), "updatedAt" to session.updatedAt.toString(), "endedAt" to session.endedAt?.toString(),
        "endReason" to session.endReason,
    )

    /** The call sessions of a space, newest last, for other areas and tests. */
    fun callsIn(spaceId: String): List<CallSession> = calls.values.filter { it.spaceId == spaceId }

    companion object {
        const val RING_SECONDS = 60L
    }
}
