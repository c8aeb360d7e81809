/*
 * Turns a generic push realtime event into a comfort voucher event for the signed-in account. It
 * returns null when the event carries no voucher signal, targets another account, has no
 * resolvable type, or has no subject id. The extension first looks for voucher signals in the
 * normalized kind, destination type and topic, then filters on account targeting. Next it picks
 * the event type, forcing UPDATED for the coupon-changed token and otherwise using
 * resolveComfortVoucherEventType, and finally builds a dedup key and trimmed fields. Every
 * comparison goes through normalizeComfortVoucherToken or trimmedOrNull, so casing, surrounding
 * whitespace, dashes and dots do not affect matching.
 */
package com.pelvania.mobile.push

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

fun PelvaniaPushRealtimeEvent.toComfortVoucherEvent(
    currentSession: NativeAuthSessionSnapshot,
): PelvaniaComfortVoucherEvent? {
    // Tokens are lowercased with '-' and '.' turned into '_', so "Comfort.Coupon-Changed" compares
    // equal to "comfort_coupon_changed".
    val normalizedKind = normalizeComfortVoucherToken(kind)
    val normalizedDestinationType = normalizeComfortVoucherToken(destinationType)
    val normalizedTopic = normalizeComfortVoucherToken(topic)
    val inventoryKind = normalizedKind in comfortVoucherInventoryKinds
    // Any single hint is enough, including a bare coupon id; an event with none of them yields
    // null.
    val voucherSignal = couponId != null ||
        inventoryKind ||
        normalizedKind.contains("coupon") ||
        normalizedKind.contains("voucher") ||
        normalizedDestinationType.contains("coupon") ||
        normalizedDestinationType.contains("voucher") ||
        normalizedTopic == "comfort_coupon_changed" ||
        normalizedDestinationType.contains("comfort_vouchers")
    if (!voucherSignal) {
        return null
    }

    val targetAccountId = accountId.trimmedOrNull()
    // The session id may trim to empty, and then any non-null target account never matches, so the
    // event is dropped.
    val sessionAccountId = currentSession.accountId.trim()
    if (targetAccountId != null && !targetAccountId.equals(sessionAccountId, ignoreCase = true)) {
        return null
    }

    val targetIds = targetAccountIds.mapNotNull { it.trimmedOrNull() }
    // Blank entries are dropped first; an empty list means no targeting, otherwise the session
    // account must appear, compared case-insensitively.
    if (targetIds.isNotEmpty() && targetIds.none { it.equals(sessionAccountId, ignoreCase = true) }) {
        return null
    }

    // The coupon-changed token in any of the three fields wins over the hint-based resolution
    // below.
    val eventType = if (
        normalizedKind == "comfort_coupon_changed" ||
        normalizedDestinationType == "comfort_coupon_changed" ||
        normalizedTopic == "comfort_coupon_changed"
    ) {
        PelvaniaComfortVoucherEventType.UPDATED
    } else {
        resolveComfortVoucherEventType(
            eventTypeHint = normalizeComfortVoucherToken(couponEventType),
            normalizedKind = normalizedKind,
            normalizedDestinationType = normalizedDestinationType,
        ) ?: return null
    }

    // A blank session account yields null here even when the event named no target at all.
    val accountForSession = currentSession.accountId.trimmedOrNull() ?: return null
    val issuerId = couponIssuerAccountId.trimmedOrNull()
    val recipientId = couponRecipientAccountId.trimmedOrNull()
    val senderId = senderAccountId.trimmedOrNull()
    // A RECEIVED event is dropped when it names another recipient, when the session issued the
    // voucher, or when no recipient is named but the session sent it.
    if (eventType == PelvaniaComfortVoucherEventType.RECEIVED) {
        val isRecipient = recipientId?.equals(accountForSession, ignoreCase = true)
        val issuedBySession = issuerId?.equals(accountForSession, ignoreCase = true) == true
        val fromSession = senderId?.equals(accountForSession, ignoreCase = true) == true
        if (isRecipient == false || issuedBySession || (recipientId == null && fromSession)) {
            return null
        }
    }

    // The subject falls back from coupon id to resource, anchor and aggregate ids; with none of
    // them the event yields null.
    val subjectId = couponId.trimmedOrNull()
        ?: resourceId.trimmedOrNull()
        ?: destinationAnchorId.trimmedOrNull()
        ?: aggregateId.trimmedOrNull()
        ?: return null
    val pointerChangedAt = changedAt.trimmedOrNull()
    // With couponId "c1" and no resource type, a RECEIVED event gets
    // "comfort-voucher-received:c1", so repeated deliveries share one key; UPDATED prefers
    // clearIdentity over the untrimmed eventId.
    val eventKey = when {
        resourceType.trimmedOrNull() != null && pointerChangedAt != null ->
            "comfort-voucher-pointer:${eventId.trim()}:$subjectId:$pointerChangedAt"
        eventType == PelvaniaComfortVoucherEventType.RECEIVED ->
            "comfort-voucher-received:$subjectId"
        eventType == PelvaniaComfortVoucherEventType.UPDATED ->
            "comfort-voucher-update:${clearIdentity.trimmedOrNull() ?: eventId}"
        else -> "comfort-voucher-event:${eventId.trim()}"
    }
    return PelvaniaComfortVoucherEvent(
        accountId = accountForSession,
        eventId = eventId,
        eventKey = eventKey,
        eventType = eventType,
        couponId = subjectId,
        couponTitle = couponTitle.trimmedOrNull() ?: title.trimmedOrNull(),
        couponReason = when {
            // Events with a resource type carry an empty reason instead of the fixed fallback
            // text.
            resourceType.trimmedOrNull() != null -> ""
            else -> couponReason.trimmedOrNull()
            ?: text.trimmedOrNull()
            ?: preview.trimmedOrNull()
            ?: body.trimmedOrNull()
            ?: "这张哄哄券已经送到你这里了。"
        },
        couponIssuerAccountId = issuerId,
        couponIssuerDisplayName = couponIssuerDisplayName.trimmedOrNull()
            ?: senderDisplayName.trimmedOrNull(),
        couponRecipientAccountId = recipientId,
        couponUsedByAccountId = couponUsedByAccountId.trimmedOrNull(),
        spaceId = spaceId.trimmedOrNull(),
        threadId = threadId.trimmedOrNull(),
        messageId = messageId.trimmedOrNull(),
        occurredAt = occurredAt.trimmedOrNull(),
        resourceType = resourceType.trimmedOrNull(),
        resourceId = resourceId.trimmedOrNull(),
        targetAccountIds = targetIds,
        changedAt = changedAt.trimmedOrNull(),
    )
}

/**
 * Checks run in order, so USED wins over RECEIVED: kind "coupon_used" with hint "created" resolves
 * to USED. Inventory kinds fall back to UPDATED, and anything else gives null.
 */
private fun resolveComfortVoucherEventType(
    eventTypeHint: String,
    normalizedKind: String,
    normalizedDestinationType: String,
): PelvaniaComfortVoucherEventType? {
    // Joining all three tokens lets usage words in the destination type count too, while issuance
    // words are checked only in the hint and the kind.
    val signal = "$eventTypeHint $normalizedKind $normalizedDestinationType"
    val isUsed = eventTypeHint.contains("used") ||
        eventTypeHint.contains("redeemed") ||
        eventTypeHint.contains("consumed") ||
        eventTypeHint.contains("applied") ||
        normalizedKind.contains("used") ||
        signal.contains("used") ||
        signal.contains("redeemed") ||
        signal.contains("consumed") ||
        signal.contains("applied")
    if (isUsed) {
        return PelvaniaComfortVoucherEventType.USED
    }
    val isIssued = eventTypeHint.contains("issued") ||
        eventTypeHint.contains("received") ||
        eventTypeHint.contains("granted") ||
        eventTypeHint.contains("created") ||
        normalizedKind.contains("issued") ||
        normalizedKind.contains("received") ||
        normalizedKind.contains("granted") ||
        normalizedKind.contains("created") ||
        normalizedKind.contains("coupon_message")
    if (isIssued) {
        return PelvaniaComfortVoucherEventType.RECEIVED
    }
    if (normalizedKind in comfortVoucherInventoryKinds) {
        return PelvaniaComfortVoucherEventType.UPDATED
    }
    return null
}

/**
 * Null becomes an empty string, so every contains check on it simply fails.
 */
private fun normalizeComfortVoucherToken(value: String?): String {
    return value
        ?.trim()
        ?.lowercase()
        ?.replace('-', '_')
        ?.replace('.', '_')
        .orEmpty()
}

private fun String?.trimmedOrNull(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * These kinds count as a voucher signal on their own and resolve to UPDATED when no usage or
 * issuance word matches.
 */
private val comfortVoucherInventoryKinds = setOf(
    "account_entitlement_ready",
    "account_entitlement_sync_failed",
    "account_refund_result",
)
