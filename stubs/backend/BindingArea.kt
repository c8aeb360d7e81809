/*
 * Keeps invitations, keyed by id, and spaces in memory. A code invitation gets a six-digit code
 * that no stored invitation already uses; a phone invitation publishes a received event to its
 * target instead. Status moves pending to claimed on a claim, then to accepted or rejected on the
 * inviter's confirmation; revoke ends a pending one and cancel a claimed one. A pending invitation
 * becomes expired only when it is next looked up by code after INVITATION_SECONDS. Accepting runs
 * createSpace, which registers the space with AccountArea and then calls every spaceCreated
 * listener. spaceOf picks the most recently stored space holding the account.
 */
package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Relationship binding: invitations (by code or by phone) on the relationship BFF, attested, and the
 * shared relationship space of a bound pair, made when the inviter accepts a claim. Other areas reach
 * a pair's space through [spaceOf] / [space] and check a call's relationship through [requireRelationship].
 * The space's reads: `/spaces/current`, `/spaces/{id}/members`, `/relationship-descriptor`, and the
 * BFF's `current-capabilities`. Unpairing stays gated in the app; the stand-in has no unpair.
 */
class BindingArea(private val backend: Backend) : Area {
    /** One bound pair's shared relationship space. */
    class Space(val id: String, val memberIds: List<String>, val createdAt: Instant = now()) {
        var lifecycleEpoch: Long = 1
        var relationshipType = "couple"
        var relationshipLabel: String? = null
        fun partnerOf(accountId: String): String = memberIds.single { it != accountId }
    }

    class Invitation(val id: String, val inviterId: String, val code: String?, val targetId: String?, val type: String, val label: String?) {
        var status = "pending"
        val issuedAt: Instant = now()
        var updatedAt: Instant = issuedAt
        var claimedBy: String? = null
        var claimedAt: Instant? = null
        var confirmedAt: Instant? = null
        var decision: String? = null
        var spaceId: String? = null
        val open get() = status == "pending" || status == "claimed"
        fun counterpartOf(accountId: String) = if (accountId == inviterId) claimedBy ?: targetId else inviterId
    }

    private val spaces = mutableMapOf<String, Space>()
    val invitations = mutableMapOf<String, Invitation>()

    /** Called once for each space as it is created (e.g. a handbook's structured pages). */
    val spaceCreated = mutableListOf<(Space) -> Unit>()

    fun space(spaceId: String): Space? = spaces[spaceId]

    /** The bound space of [accountId], if any. */
    fun spaceOf(accountId: String): Space? = spaces.values.lastOrNull { accountId in it.memberIds }

    fun partnerOf(accountId: String): String? = spaceOf(accountId)?.partnerOf(accountId)

    /** Creates the pair's space, makes it both accounts' active space and tells the other areas. */
    fun createSpace(inviterId: String, inviteeId: String, relationshipType: String = "couple", relationshipLabel: String? = null): Space {
        val space = Space("spc_" + UUID.randomUUID().toString().replace("-", ""), listOf(inviterId, inviteeId))
        space.relationshipType = relationshipType
        space.relationshipLabel = relationshipLabel
        spaces[space.id] = space
        val accounts = backend.area<AccountArea>()
        space.memberIds.forEach { accounts.addSpace(it, AccountArea.ActiveSpace(space.id, "relationship", relationshipType, relationshipLabel)) }
        spaceCreated.forEach { it(space) }
        return space
    }

    /**
     * The caller's bound space; 403 when the call is not a member of [spaceId] (when given) or has no bound
     * space; 409 when the relationship headers the app sends name another space or lifecycle epoch.
     */
    fun requireRelationship(call: Call, spaceId: String? = null): Space {
        val space = (spaceId?.let(::space) ?: spaceOf(call.accountId))?.takeIf { call.accountId in it.memberIds }
            ?: fail(403, "RELATIONSHIP_REQUIRED", "no bound relationship space")
        val headerSpace = call.headers["x-pelvania-relationship-space-id"]
        val headerEpoch = call.headers["x-pelvania-relationship-lifecycle-epoch"]
        if ((headerSpace != null && headerSpace != space.id) || (headerEpoch != null && headerEpoch != space.lifecycleEpoch.toString())) {
            fail(409, "RELATIONSHIP_CONTEXT_STALE", "relationship headers do not match the current relationship")
        }
        return space
    }

    override fun register(routes: Routes) {
        val bff = "/mobile/v1/products/pelvania/relationships"
        routes.post("$bff/invitations") { call -> create(call, null) }
        routes.post("/mobile/v1/products/pelvania/users/me/relationships/invitations/by-phone") { call ->
            val target = backend.area<AccountArea>().accountByPhone(call.string("phoneNumber"))
                ?: fail(404, "RELATIONSHIP_INVITEE_NOT_FOUND", "该手机号尚未注册")
            if (target.id == call.accountId) fail(400, "RELATIONSHIP_SELF_INVITATION", "不能邀请自己")
            create(call, target.id)
        }
        routes.get("$bff/invitations") { call ->
            attested(call, "relationship.read")
            val me = call.accountId
            val role = call.query["role"] ?: "all"
            val items = invitations.values.filter { if (call.query["status"] == "open") it.open else true }
                .filter { role == "all" || roleOf(it, me) == role }.filter { roleOf(it, me) != null }
                .sortedByDescending { it.updatedAt }.take(call.query["limit"]?.toIntOrNull() ?: 20)
            json("invitations" to items.map { participant(it, me) })
        }
        routes.post("$bff/invitations/preview") { call ->
            attested(call)
            val invitation = byCode(call)
            json("invitation" to invitationJson(invitation), "candidate" to json(
                "accountId" to invitation.inviterId, "displayName" to nickname(invitation.inviterId), "avatarUrl" to avatarUrl(invitation.inviterId),
            ))
        }
        routes.post("$bff/invitations/claims") { call ->
            attested(call)
            val invitation = byCode(call)
            if (invitation.inviterId == call.accountId) fail(400, "relationship_invitation_self_claim_not_allowed", "不能输入自己的绑定码")
            if (invitation.status != "pending") fail(409, "relationship_invitation_terminal", "该绑定码已被使用")
            requireUnbound(call.accountId)
            invitation.claimedBy = call.accountId
            invitation.claimedAt = now()
            move(invitation, "claimed")
            backend.publish(invitation.inviterId, "notification.event", json(
                "schemaVersion" to 1, "kind" to "relationship_invitation_claimed", "accountId" to invitation.inviterId,
                "eventIdentity" to "relationship_invitation_claimed:${invitation.id}", "aggregateIdentity" to "invitation:${invitation.id}",
                "clearIdentity" to "invitation:${invitation.id}", "aggregateVersion" to 1, "occurredAt" to invitation.claimedAt.toString(),
                "privacyMode" to "private", "destination" to json("type" to "relationship_binding", "id" to invitation.id),
            ), invitation.id)
            json("invitation" to invitationJson(invitation))
        }
        routes.get("$bff/invitations/{id}") { call ->
            attested(call, "relationship.read")
            val invitation = mine(call)
            json("invitation" to participant(invitation, call.accountId))
        }
        routes.post("$bff/invitations/{id}/confirmations") { call ->
            attested(call)
            val invitation = mine(call)
            val decision = call.string("decision").takeIf { it == "accept" || it == "reject" } ?: fail(400, "INVALID_REQUEST", "decision must be accept or reject")
            if (roleOf(invitation, call.accountId) != "inviter" || invitation.status != "claimed") fail(409, "RELATIONSHIP_INVITATION_NOT_CLAIMED", "没有待确认的绑定申请")
            invitation.decision = decision
            invitation.confirmedAt = now()
            val space = if (decision == "accept") {
                requireUnbound(invitation.inviterId)
                requireUnbound(invitation.claimedBy!!)
                createSpace(invitation.inviterId, invitation.claimedBy!!, invitation.type, invitation.label).also { invitation.spaceId = it.id }
            } else null
            move(invitation, if (decision == "accept") "accepted" else "rejected")
            json("invitation" to invitationJson(invitation), "space" to space?.let(::spaceJson))
        }
        routes.post("$bff/invitations/{id}/revoke") { call -> end(call, "inviter", "pending", "revoked") }
        routes.post("$bff/invitations/{id}/cancel") { call -> end(call, "claimant", "claimed", "cancelled") }
        routes.get("$bff/current-capabilities") { call -> attested(call, "relationship.read"); capabilities(call.accountId) }
        routes.get("$bff/binding-setups/current") { call ->
            attested(call, "relationship.read")
            fail(404, "RELATIONSHIP_BINDING_SETUP_NOT_FOUND", "no binding setup in progress")
        }
        routes.get("/spaces/current") { call -> spaceJson(spaceOf(call.accountId) ?: fail(404, "SPACE_NOT_FOUND", "no current space")) }
        routes.get("/spaces/{id}/members") { call ->
            val space = requireRelationship(call, call.params.getValue("id"))
            toJson(space.memberIds.map { id ->
                json(
                    "id" to "mem_${space.id}_$id", "spaceId" to space.id, "accountId" to id, "role" to "member", "membershipStatus" to "active",
                    "displayName" to nickname(id), "avatarUrl" to avatarUrl(id), "gender" to backend.area<AccountArea>().account(id).sex,
                    "joinedAt" to space.createdAt.toString(), "updatedAt" to space.createdAt.toString(),
                )
            })
        }
        routes.get("/relationship-descriptor") { call ->
            val space = requireRelationship(call)
            json(
                "spaceId" to space.id, "spaceType" to "relationship", "relationshipType" to space.relationshipType,
                "relationshipLabel" to space.relationshipLabel, "memberAccountIds" to space.memberIds,
                "partnerAccountId" to space.partnerOf(call.accountId), "relationshipLifecycleEpoch" to space.lifecycleEpoch,
                "boundAt" to space.createdAt.toString(),
            )
        }
    }

    /** The BFF's calls are attested; the app attests reads and writes under their own scopes. */
    private fun attested(call: Call, operation: String = "relationship.mutate") {
        call.accountId
        call.requireAttestation(operation)
    }

    private fun requireUnbound(accountId: String) {
        if (spaceOf(accountId) != null) fail(409, "relationship_already_active", "已经绑定了关系")
    }

    private fun create(call: Call, targetId: String?): JsonElement {
        if (targetId == null) attested(call) else call.accountId
        requireUnbound(call.accountId)
        if (invitations.values.any { it.open && roleOf(it, call.accountId) != null }) {
            fail(409, "relationship_invitation_already_open", "你还有未完成的绑定请求")
        }
        val type = call.optString("relationshipType") ?: "couple"
        val code = if (targetId == null) generateSequence { Backend.randomDigits(6) }.first { c -> invitations.values.none { it.code == c } } else null
        val invitation = Invitation("inv_" + UUID.randomUUID(), call.accountId, code, targetId, type, call.optString("relationshipLabel"))
        invitations[invitation.id] = invitation
        if (targetId == null) return json("invitation" to invitationJson(invitation), "code" to code)
        val event = backend.publish(targetId, "relationship.invitation.received", json(
            "invitationId" to invitation.id, "inviterAccountId" to call.accountId, "inviterDisplayName" to nickname(call.accountId),
            "relationshipType" to type, "relationshipLabel" to invitation.label,
        ), invitation.id)
        val delivery = json("deliveryId" to "dlv_" + UUID.randomUUID(), "outboxEventId" to event.str("eventId"), "endpointId" to "realtime",
            "accountId" to targetId, "status" to "queued", "kind" to "relationship_invitation")
        return json("invitation" to invitationJson(invitation), "notificationDeliveries" to listOf(delivery))
    }

    private fun byCode(call: Call): Invitation {
        val code = call.string("code").trim()
        val invitation = invitations.values.firstOrNull { it.code == code } ?: fail(404, "relationship_invitation_not_found", "绑定码无效")
        if (invitation.status == "pending" && invitation.issuedAt.plusSeconds(INVITATION_SECONDS).isBefore(now())) move(invitation, "expired")
        return invitation
    }

    private fun mine(call: Call): Invitation =
        invitations[call.params.getValue("id")]?.takeIf { roleOf(it, call.accountId) != null } ?: fail(404, "relationship_invitation_not_found", "no such invitation")

    private fun end(call: Call, role: String, from: String, to: String): JsonElement {
        attested(call)
        val invitation = mine(call)
        if (roleOf(invitation, call.accountId) != role || invitation.status != from) fail(409, "RELATIONSHIP_INVITATION_STATE", "当前绑定状态不能这样操作")
        move(invitation, to)
        return json("invitation" to invitationJson(invitation))
    }

    private fun move(invitation: Invitation, status: String) {
        invitation.status = status
        invitation.updatedAt = now()
    }

    private fun roleOf(invitation: Invitation, accountId: String): String? = when (accountId) {
        invitation.inviterId -> "inviter"
        invitation.claimedBy -> "claimant"
        else -> null
    }

    private fun invitationJson(it: Invitation) = json(
        "id" to it.id, "inviterAccountId" to it.inviterId, "status" to it.status, "mode" to if (it.code != null) "code" else "phone",
        "targetAccountId" to it.targetId, "relationshipType" to it.type, "relationshipLabel" to it.label,
        "issuedAt" to it.issuedAt.toString(), "expiresAt" to it.issuedAt.plusSeconds(INVITATION_SECONDS).toString(), "updatedAt" to it.updatedAt.toString(),
        "claimedAt" to it.claimedAt?.toString(), "claimedByAccountId" to it.claimedBy, "confirmedAt" to it.confirmedAt?.toString(),
        "decision" to it.decision, "spaceId" to it.spaceId,
    )

    private fun participant(invitation: Invitation, accountId: String): JsonObject {
        val counterpart = invitation.counterpartOf(accountId)
        return JsonObject(invitationJson(invitation) + json(
            "actorRole" to roleOf(invitation, accountId), "counterpartyAccountId" to counterpart,
            "counterpartyDisplayName" to counterpart?.let(::nickname), "counterpartyAvatarUrl" to counterpart?.let(::avatarUrl),
        ))
    }

    private fun nickname(accountId: String) = backend.area<AccountArea>().account(accountId).nickname ?: "聆伴用户"

    private fun avatarUrl(accountId: String) = backend.area<AccountArea>().account(accountId).avatarMediaKey?.let { "${backend.url}/media/profile-avatars/$it" }

    private fun spaceJson(space: Space) = json(
        "id" to space.id, "type" to "relationship", "name" to space.memberIds.joinToString(" & ", transform = ::nickname), "status" to "active",
        "createdByAccountId" to space.memberIds.first(), "memberIds" to space.memberIds, "relationshipType" to space.relationshipType,
        "relationshipLabel" to space.relationshipLabel,
        "relationshipLifecycle" to json("epoch" to space.lifecycleEpoch, "capabilitySnapshotId" to snapshotId(space)),
    )

    private fun snapshotId(space: Space) = "cap_${space.id}_${space.lifecycleEpoch}"

    private fun capabilities(accountId: String): JsonElement {
        val space = spaceOf(accountId)
        val bound = space != null
        return json(
            "schemaVersion" to "relationship-capabilities.v1", "capabilitySnapshotId" to (space?.let(::snapshotId) ?: "cap_single_$accountId"),
            "relationshipLifecycleEpoch" to space?.lifecycleEpoch, "mode" to if (bound) "relationship" else "single",
            "activeRelationshipSpaceId" to space?.id, "dualChat" to bound, "relationshipHandbook" to bound, "relationshipRing" to bound,
            "relationshipMembership" to bound, "privatePetEntitlementState" to "none", "privatePetChat" to false, "setlog" to true,
            "lifeScreen" to true, "savedCollection" to true, "explicitSavedMemory" to true, "singleCoReading" to true, "privateMoments" to true,
            "petDiary" to false, "petDiaryPetKinds" to if (bound) listOf("relationship") else listOf("private"),
            "privatePetChatTargets" to emptyList<String>(), "evaluatedAt" to now().toString(),
        )
    }

    companion object {
        const val INVITATION_SECONDS = 24L * 3600
    }
}
