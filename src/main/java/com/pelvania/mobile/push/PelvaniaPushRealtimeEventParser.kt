/*
 * Builds one PelvaniaPushRealtimeEvent from a raw JSON document. Each field is read from the first
 * matching key across three scopes: the root, an optional payload object, and a notification
 * object taken from payload or root, which falls back to payload itself. Nested objects may arrive
 * as real objects or as JSON strings. The nullable-receiver helpers let a missing scope turn into
 * null instead of failing. Coupon-change topics follow their own path: they may take the aggregate
 * id from resourceId or the event id, and they fill the resource fields while the generic coupon
 * text fields are suppressed.
 */
package com.pelvania.mobile.push

import com.pelvania.mobile.json.SimpleJsonObject
import org.json.JSONObject

/**
 * Parses realtime push events into PelvaniaPushRealtimeEvent. Input that is malformed, lacks an
 * event id or topic, or addresses another account yields null instead of throwing.
 */
object PelvaniaPushRealtimeEventParser {
    /**
     * Converts the object to its string form so both entry points share one parse path; a null
     * object gives null.
     */
    fun fromJson(rawJson: JSONObject?): PelvaniaPushRealtimeEvent? =
        rawJson?.toString()?.let(::fromJson)

    /**
     * Reads only the event id, without requiring a topic or aggregate id, so it works on events
     * that fromJson would drop; unparseable input gives null.
     */
    internal fun eventIdForClaim(rawJson: JSONObject?): String? {
        val root = rawJson?.toString()?.let { runCatching { SimpleJsonObject.parse(it) }.getOrNull() }
        return root?.let(::eventIdForClaim)
    }

    /**
     * Uses the same key order as fromJson: root eventId or id first, then payload deliveryId or
     * messageId. The found id is trimmed, and an all-blank id becomes null.
     */
    internal fun eventIdForClaim(rawJson: SimpleJsonObject?): String? {
        rawJson ?: return null
        val payload = rawJson.nestedObject("payload")
        return (rawJson.readString("eventId", "id")
            ?: payload.readString("deliveryId", "messageId"))
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }

    fun fromJson(rawJson: String): PelvaniaPushRealtimeEvent? {
        val root = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
        val payload = root.nestedObject("payload")
        // If payload exists but has no notification, notification is payload itself. The value is
        // null only when payload is missing and root has no notification.
        val notification = (payload ?: root).nestedObject("notification") ?: payload
        // With none of the four keys present the event is dropped.
        val eventId = root.readString("eventId", "id") ?: payload.readString("deliveryId", "messageId")
        ?: return null
        val topic = root.readString("topic") ?: return null
        // Both the coupon check and the stored topic use this normalized form.
        val normalizedTopic = normalizeToken(topic)
        // Because notification falls back to payload, subject is root only when payload is missing
        // and root has no notification.
        val subject =
            payload ?: notification ?: root
        val isCouponTopic = normalizedTopic == "comfort_coupon.changed" || normalizedTopic == "comfort_coupon_changed"
        // Example: a coupon-change event with no aggregateId and no payload deliveryId, messageId
        // or threadId takes subject.resourceId, else the event id. Any other topic in that state
        // is dropped.
        val resourceId = root.readString("aggregateId")
            ?: payload.readString("aggregateId", "deliveryId", "messageId", "threadId")
            ?: subject.readString("resourceId")?.takeIf { isCouponTopic }
            ?: eventId.takeIf { isCouponTopic } ?: return null
        // Uses obj rather than nestedObject, so only a real sender object is read here.
        val sender =
            payload?.obj("sender")
        val destination =
            (notification ?: root).nestedObject("destination")
        val presentation =
            (notification ?: root).nestedObject("presentation")
        val targetAccountId = notification.readString("targetAccountId")
            ?: subject.readString("targetAccountId")
        val recipientAccountId = notification.readString("accountId")
            ?: subject.readString("accountId")
        // If both ids exist and differ ignoring case, the event addresses another account and is
        // dropped. If only one exists, it becomes accountId below.
        if (targetAccountId != null && recipientAccountId != null &&
            !targetAccountId.equals(recipientAccountId, ignoreCase = true)
        ) {
            return null
        }
        // Tried in this order, ending with payload metadata when the notification scope offers no
        // coupon-like object.
        val coupon =
            (notification ?: root).nestedObject("coupon")
            ?: (notification ?: root).nestedObject("comfortVoucher")
            ?: (notification ?: root).nestedObject("comfortCoupon")
            ?: (notification ?: root).nestedObject("metadata")
            ?: (payload ?: root).nestedObject("metadata")
        val notificationKind = notification.readString("kind", "messageKind")
        return PelvaniaPushRealtimeEvent(
          eventId = eventId,
          topic = normalizedTopic,
          aggregateId = resourceId,
          accountId = targetAccountId ?: recipientAccountId,
          targetEndpointIds = notification
              ?.takeIf { it.has("targetEndpointIds") }
              ?.stringList("targetEndpointIds"),
          threadId = notification.readString("threadId", "chatThreadId", "conversationId")
              ?: subject.readString("threadId"),
          messageId = notification.readString("messageId", "chatMessageId"),
          spaceId = notification.readString("spaceId", "relationshipSpaceId")
              ?: subject.readString("spaceId", "relationshipSpaceId"),
          senderAccountId = payload.readString("senderAccountId")
              ?: sender.readString("accountId"),
          senderType = sender.readString("type")
              ?: payload.readString("senderType"),
          senderDisplayName = sender.readString("displayName", "name"),
          text = notification.readString("text"),
          preview = notification.readString("preview", "content", "message"),
          kind = notificationKind,
          deliveryKind = notificationKind.takeIf {
              // deliveryKind copies kind only for these two topics and is null for all others.
              normalizedTopic == "notification.delivery_requested" ||
                  normalizedTopic == "notification.event"
          },
          notificationPolicy = presentation.readString("notificationPolicy")
              ?: notification.readString("notificationPolicy", "policy"),
          title = presentation.readString("title")
              ?: notification.readString("title", "notificationTitle", "messageTitle"),
          body = presentation.readString("body")
              ?: notification.readString("body", "notificationBody", "messageBody"),
          clearIdentity = notification.readString("clearIdentity", "notificationIdentity"),
          eventIdentity = notification.readString("eventIdentity"),
          aggregateIdentity = notification.readString("aggregateIdentity"),
          predecessor = notification.readString("predecessor"),
          resolutionIdentity = notification.readString("resolutionIdentity", "logicalResolutionIdentity"),
          resolvesClearIdentity = notification.readString("resolvesClearIdentity", "resolvedClearIdentity"),
          destinationType = notification.readString("destinationType", "targetType")
              ?: destination.readString("type", "kind"),
          destinationId = notification.readString("destinationId", "targetId", "entityId")
              ?: destination.readString("id", "entityId"),
          destinationAnchorId = notification.readString("destinationAnchorId", "anchorId")
              ?: destination.readString("anchorId"),
          mediaMode = presentation.readString("mediaMode") ?: notification.readString("mediaMode"),
          actionNonce = notification.readString("actionNonce", "nonce"),
          privacyMode = presentation.readString("privacyMode") ?: notification.readString("privacyMode"),
          groupKey = presentation.readString("groupKey")
              ?: notification.readString("groupKey", "notificationGroup"),
          occurredAt = notification.readString("occurredAt", "createdAt", "emittedAt"),
          validUntil = notification.readString("validUntil", "expiresAt"),
          aggregateVersion = notification.readLong("aggregateVersion", "revision"),
          schemaVersion = notification.readLong("schemaVersion", "version")
              ?.toInt(),
          couponEventType = coupon.readString("eventType", "couponEventType", "status")
              ?.takeIf { !isCouponTopic },
          couponId = coupon.readString("couponId", "voucherId", "comfortVoucherId", "id")
              ?: subject.readString("resourceId")?.takeIf { isCouponTopic },
          couponTitle = coupon.readString("title", "couponTitle", "voucherTitle")
              ?.takeIf { !isCouponTopic },
          couponReason = coupon.readString("reason", "couponReason", "voucherReason")
              ?.takeIf { !isCouponTopic },
          couponIssuerAccountId = coupon.readString("issuerAccountId", "grantorAccountId", "senderAccountId"),
          couponIssuerDisplayName = coupon.readString(
              "issuerDisplayName",
              "grantorDisplayName",
              "senderDisplayName",
          ),
          couponRecipientAccountId = coupon.readString("recipientAccountId", "receiverAccountId", "targetAccountId"),
          couponUsedByAccountId = coupon.readString("usedByAccountId", "redeemedByAccountId"),
          resourceType = subject.readString("resourceType").takeIf { isCouponTopic },
          resourceId = subject.readString("resourceId").takeIf { isCouponTopic },
          targetAccountIds = if (!isCouponTopic) {
              // Non-coupon topics always get an empty list, never null.
              emptyList()
          } else {
              // Entries are trimmed and blank ones dropped, so [" a ", ""] becomes ["a"].
              subject
                  .stringList("targetAccountIds")
                  .mapNotNull { accountId -> accountId.trim().takeIf(String::isNotEmpty) }
          },
          changedAt = subject.readString("changedAt").takeIf { isCouponTopic },
      )
    }

    // A nested object may arrive either as an object or as a JSON-encoded string.
    private fun SimpleJsonObject.nestedObject(fieldName: String): SimpleJsonObject? {
        // A real object wins. A string value is parsed as JSON, and a parse failure yields null
        // rather than an exception.
        return obj(fieldName) ?: string(fieldName)?.let { nested ->
            runCatching { SimpleJsonObject.parse(nested) }.getOrNull()
        }
    }

    /**
     * Returns the value of the first listed key that yields a string, and later keys are not read
     * once one matches. A null receiver gives null, which lets absent scopes chain through elvis
     * fallbacks.
     */
    private fun SimpleJsonObject?.readString(vararg fieldNames: String): String? =
        this?.let { object_ ->
            fieldNames.asSequence()
                .mapNotNull(object_::string)
                .firstOrNull()
        }

    /**
     * Long.MIN_VALUE serves as the absent marker for long(). For each key a numeric value is tried
     * first, then a numeric string such as "42"; the first key that yields a number wins.
     */
    private fun SimpleJsonObject?.readLong(vararg fieldNames: String): Long? =
        this?.let { object_ ->
            fieldNames.asSequence()
                .mapNotNull { fieldName ->
                    object_.long(fieldName, Long.MIN_VALUE)
                        .takeIf { it != Long.MIN_VALUE }
                        ?: object_.string(fieldName)?.toLongOrNull()
                }
                .firstOrNull()
        }
}
