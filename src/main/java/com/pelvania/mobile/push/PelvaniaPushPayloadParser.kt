/*
 * Builds a PelvaniaPushPayload from a push message's string data map. Each field is taken from the
 * first of several accepted keys whose trimmed value is non-empty. If no type key is present, the
 * type is inferred from thread or message ids. isChatType then picks chat or general default text
 * for any title or body still missing.
 */
package com.pelvania.mobile.push

object PelvaniaPushPayloadParser {
    /**
     * Exact normalized tokens that count as chat; isChatType also accepts several prefixes and
     * substrings beyond this set.
     */
    private val chatTypeAliases = setOf(
        "chat",
        "message",
        "chat_message",
        "chat_message_created",
        "chat_message_received",
        "direct_message",
        "relationship_message",
        "pair_chat_message",
        "ai_chat_message"
    )

    /**
     * Each text field is resolved in this order: data keys in the listed order, then the caller's
     * trimmed fallback, then a fixed default. For example, data {threadId="t1"} with no type key
     * gives type "chat_message", so the title and body get the chat defaults.
     */
    fun fromData(
        data: Map<String, String>,
        fallbackTitle: String? = null,
        fallbackBody: String? = null
    ): PelvaniaPushPayload? {
        // Key order decides conflicts: when both "type" and "eventType" are present, "type" wins.
        val type = firstValue(data, "type", "pushType", "notificationType", "eventType", "pelvaniaType", "pelvania.push_type")
            ?: inferType(data)
        val route = firstValue(data, "route", "deeplink", "deepLink", "targetRoute", "pelvania.push_route")
        val title = firstValue(data, "title", "notificationTitle", "messageTitle")
            ?: fallbackTitle?.trim()?.takeIf(String::isNotEmpty)
            ?: if (isChatType(type) || route?.isChatRoute() == true) "新的聊天消息" else "聆伴提醒"
        val body = firstValue(data, "body", "content", "message", "notificationBody", "messageBody")
            ?: fallbackBody?.trim()?.takeIf(String::isNotEmpty)
            ?: if (isChatType(type) || route?.isChatRoute() == true) "打开聆伴查看最新消息" else "打开聆伴查看最新动态"
        if (title.isBlank() && body.isBlank()) return null

        // Unparseable aggregateVersion or schemaVersion strings become null instead of failing the
        // parse. silent is true only for "silent" or "summary-only" in any case, and false when no
        // policy key is present.
        return PelvaniaPushPayload(
            type = type,
            title = title,
            body = body,
            route = route,
            threadId = firstValue(data, "threadId", "chatThreadId", "conversationId", "pelvania.push_thread_id"),
            messageId = firstValue(data, "messageId", "chatMessageId", "pelvania.push_message_id"),
            conversationMode = firstValue(data, "conversationMode", "chatMode", "conversationSource", "chatSource", "pelvania.push_conversation_mode"),
            spaceId = firstValue(data, "spaceId", "relationshipSpaceId", "pelvania.push_space_id"),
            eventId = firstValue(data, "eventId", "notificationId", "deliveryId", "pelvania.push_event_id"),
            accountId = firstValue(data, "accountId", "targetAccountId", "pelvania.push_account_id"),
            clearIdentity = firstValue(data, "clearIdentity", "notificationIdentity", "pelvania.push_clear_identity"),
            eventIdentity = firstValue(data, "eventIdentity", "stableEventIdentity"),
            aggregateIdentity = firstValue(data, "aggregateIdentity"),
            predecessor = firstValue(data, "predecessor"),
            resolutionIdentity = firstValue(data, "resolutionIdentity", "logicalResolutionIdentity"),
            resolvesClearIdentity = firstValue(data, "resolvesClearIdentity", "resolvedClearIdentity"),
            privacyMode = firstValue(data, "privacyMode"),
            groupKey = firstValue(data, "groupKey", "notificationGroup"),
            occurredAt = firstValue(data, "occurredAt", "createdAt"),
            validUntil = firstValue(data, "validUntil"),
            aggregateVersion = firstValue(data, "aggregateVersion", "revision")?.toLongOrNull(),
            schemaVersion = firstValue(data, "schemaVersion", "version")?.toIntOrNull(),
            silent = firstValue(data, "notificationPolicy", "policy")
                ?.trim()
                ?.lowercase() in setOf("silent", "summary-only"),
            sessionId = firstValue(
                data,
                "sessionId",
                "authSessionId",
                "pelvania.push_session_id"
            )
        )
    }

    /**
     * Returns false for a null type or an empty normalized token. A normalized token such as
     * "pair_chat_started" or "voice_message_received" still counts as chat through the prefix and
     * substring checks.
     */
    fun isChatType(type: String?): Boolean {
        val normalized = type.normalizedPushToken()
        if (normalized.isEmpty()) return false
        return normalized in chatTypeAliases ||
            normalized.startsWith("chat_") ||
            normalized.startsWith("pair_chat_") ||
            normalized.startsWith("ai_chat_") ||
            normalized.contains("_chat_message") ||
            normalized.contains("message_received")
    }

    /**
     * Any thread, conversation or message id marks the push as "chat_message"; otherwise it is
     * "general".
     */
    private fun inferType(data: Map<String, String>): String {
        return if (
            firstValue(data, "threadId", "chatThreadId", "conversationId", "messageId", "chatMessageId", "pelvania.push_thread_id", "pelvania.push_message_id") != null
        ) {
            "chat_message"
        } else {
            "general"
        }
    }

    /**
     * Whitespace-only values count as missing, so the search moves on to the next key; returns
     * null if no key yields text.
     */
    private fun firstValue(data: Map<String, String>, vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            data[key]?.trim()?.takeIf(String::isNotEmpty)
        }
    }

}
