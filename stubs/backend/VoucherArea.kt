package backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * Comfort vouchers (哄哄券) of a bound pair: the grantor writes one for the partner, who holds it
 * until using it. Creating posts the award card into the pair's thread, using posts the use card;
 * each change queues `comfort_coupon.changed` and a `notification.event` for the other account.
 */
class VoucherArea(private val backend: Backend) : Area {
    class Coupon(
        val id: String, val spaceId: String, val threadId: String, val grantorId: String, val ownerId: String,
        val title: String, val reason: String, val awardCardId: String,
    ) {
        val grantedAt: Instant = now()
        var updatedAt: Instant = grantedAt
        var usedAt: Instant? = null
        var useCardId: String? = null
    }

    private val coupons = mutableListOf<Coupon>()

    override fun register(routes: Routes) {
        routes.get("/comfort-coupons", ::inventory)
        routes.post("/comfort-coupons", ::create)
        routes.post("/comfort-coupons/{id}/use", ::use)
    }

    private fun inventory(call: Call): JsonObject {
        val space = backend.area<BindingArea>().requireRelationship(call)
        val me = call.accountId
        val used = coupons.filter { it.spaceId == space.id && it.usedAt != null }.sortedByDescending { it.usedAt }
        val from = call.query["usedHistoryCursor"]?.toIntOrNull() ?: 0
        val size = call.query["usedHistoryPageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        return json(
            "spaceId" to space.id,
            "availableCoupons" to coupons.filter { it.spaceId == space.id && it.ownerId == me && it.usedAt == null }.map { item(it) },
            "history" to used.drop(from).take(size).map { coupon ->
                JsonObject(item(coupon) + json(
                    "entryId" to "use_${coupon.id}", "eventType" to "used", "actorAccountId" to coupon.ownerId,
                    "actorDisplayName" to backend.area<AccountArea>().account(coupon.ownerId).nickname,
                    "occurredAt" to coupon.usedAt.toString(), "usedAt" to coupon.usedAt.toString(), "inventoryOwnerAccountId" to coupon.ownerId,
                    "direction" to if (coupon.ownerId == me) "actor_to_counterpart" else "counterpart_to_actor",
                ))
            },
            "usedHistoryNextCursor" to (from + size).takeIf { it < used.size }?.toString(),
            "inventoryLimit" to INVENTORY_LIMIT, "loadedAt" to now().toString(),
        )
    }

    private fun create(call: Call): JsonObject {
        val space = backend.area<BindingArea>().requireRelationship(call)
        val title = call.string("title").trim()
        val reason = call.string("reason").trim()
        val ownerId = space.partnerOf(call.accountId)
        if (coupons.count { it.ownerId == ownerId && it.usedAt == null } >= INVENTORY_LIMIT) fail(409, "INVENTORY_FULL", "对方的哄哄券已经满了。")
        val id = "cpn_" + UUID.randomUUID().toString().replace("-", "")
        val threadId = backend.area<ChatArea>().defaultThread(space.id).id
        val coupon = Coupon(id, space.id, threadId, call.accountId, ownerId, title, reason, "card_award_$id")
        coupons += coupon
        val card = card(coupon, "comfort_coupon_award", coupon.awardCardId, null)
        backend.area<ChatArea>().postMessage(space.id, call.accountId, "coupon-message", reason, card)
        tell(coupon, ownerId, "comfort_coupon_received")
        return json("coupon" to shape(coupon), "awardCard" to card, "idempotency" to json("key" to call.headers["Idempotency-Key"], "replayed" to false))
    }

    private fun use(call: Call): JsonObject {
        val space = backend.area<BindingArea>().requireRelationship(call)
        val coupon = coupons.firstOrNull { it.id == call.params.getValue("id") && it.spaceId == space.id && it.ownerId == call.accountId }
            ?: fail(404, "NOT_FOUND", "no such comfort coupon")
        if (coupon.usedAt != null) fail(409, "COUPON_ALREADY_USED", "这张哄哄券已经用过了。")
        coupon.usedAt = now()
        coupon.updatedAt = coupon.usedAt!!
        coupon.useCardId = "card_use_${coupon.id}"
        val card = card(coupon, "comfort_coupon_use", coupon.useCardId!!, call.accountId)
        backend.area<ChatArea>().postMessage(space.id, call.accountId, "coupon-message", coupon.reason, card)
        tell(coupon, coupon.grantorId, "comfort_coupon_used")
        return json("coupon" to shape(coupon), "useCard" to card, "idempotency" to json("key" to call.headers["Idempotency-Key"], "replayed" to false))
    }

    /** Queues the pointer (`comfort_coupon.changed`) and the notification event of a change for [accountId]. */
    private fun tell(coupon: Coupon, accountId: String, kind: String) {
        val at = coupon.updatedAt.toString()
        backend.publish(accountId, "comfort_coupon.changed", json(
            "resourceType" to "coupon", "resourceId" to coupon.id, "changedAt" to at, "spaceId" to coupon.spaceId,
            "threadId" to coupon.threadId, "targetAccountIds" to listOf(accountId),
        ), coupon.id)
        backend.publish(accountId, "notification.event", json(
            "kind" to kind, "accountId" to accountId, "spaceId" to coupon.spaceId, "threadId" to coupon.threadId, "occurredAt" to at,
            "coupon" to json(
                "couponId" to coupon.id, "title" to coupon.title, "reason" to coupon.reason, "grantorAccountId" to coupon.grantorId,
                "recipientAccountId" to coupon.ownerId, "usedByAccountId" to coupon.usedAt?.let { coupon.ownerId },
            ),
        ), coupon.id)
    }

    private fun item(coupon: Coupon) = json(
        "couponId" to coupon.id, "spaceId" to coupon.spaceId, "threadId" to coupon.threadId, "title" to coupon.title,
        "reason" to coupon.reason, "grantedAt" to coupon.grantedAt.toString(), "grantorAccountId" to coupon.grantorId,
        "grantorDisplayName" to backend.area<AccountArea>().account(coupon.grantorId).nickname,
    )

    private fun shape(coupon: Coupon) = JsonObject(item(coupon) + json(
        "inventoryOwnerAccountId" to coupon.ownerId, "status" to if (coupon.usedAt == null) "issued" else "used",
        "awardCardId" to coupon.awardCardId, "useCardId" to coupon.useCardId, "usedAt" to coupon.usedAt?.toString(),
        "usedByAccountId" to coupon.usedAt?.let { coupon.ownerId }, "createdAt" to coupon.grantedAt.toString(), "updatedAt" to coupon.updatedAt.toString(),
    ))

    private fun card(coupon: Coupon, kind: String, cardId: String, ownerId: String?) = json(
        "cardId" to cardId, "couponId" to coupon.id, "threadId" to coupon.threadId, "cardKind" to kind,
        "visibility" to if (ownerId == null) "relationship_shared" else "actor_private", "ownerAccountId" to ownerId,
        "title" to coupon.title, "reason" to coupon.reason,
    )

    companion object {
        const val INVENTORY_LIMIT = 100
    }
}
