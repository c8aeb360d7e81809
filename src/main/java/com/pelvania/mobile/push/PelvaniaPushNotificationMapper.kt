/*
 * Turns a realtime push event into a notification payload for the signed-in session, or returns
 * null when nothing should be shown. toPayload picks a builder from the normalized topic: chat
 * messages, delivery requests, or canonical notification events. Each builder first drops events
 * that do not apply, such as ones for other accounts or endpoints, self-sent messages, the chat
 * already on screen, calls, or malformed fields, and then fills a PelvaniaPushPayload. The
 * builders share reminderCopy for default text, compactText for length limits and
 * canonicalDestinationRoute for in-app routes. The object holds no mutable state, and expiry
 * checks use the caller-supplied now.
 */
package com.pelvania.mobile.push

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.time.Instant

object PelvaniaPushNotificationMapper {
    /**
     * The topic is trimmed and lowercased before matching, so " Message.Created " goes to
     * messagePayload, and any other topic yields null. now is read only by canonical events for
     * expiry, so passing a fixed Instant makes those checks repeatable.
     */
    fun toPayload(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        visibleChat: PelvaniaPushVisibleChat,
        now: Instant = Instant.now(),
    ): PelvaniaPushPayload? = when (event.topic.trim().lowercase()) {
        "message.created" -> messagePayload(event, currentSession, visibleChat)
        "notification.delivery_requested" -> deliveryPayload(event, currentSession, visibleChat)
        "notification.event" -> canonicalPayload(event, currentSession, now)
        else -> null
    }

    private fun messagePayload(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        visibleChat: PelvaniaPushVisibleChat,
    ): PelvaniaPushPayload? {
        // A missing or blank thread id drops the message, because both the route and the
        // visible-chat check depend on it.
        val threadId = event.threadId?.trim()?.ifEmpty { null } ?: return null
        val senderAccountId = event.senderAccountId?.trim().orEmpty()
        // Messages sent by the current account are not notified; the check ignores case and
        // surrounding spaces. An empty sender id never matches, so those messages continue.
        if (senderAccountId.isNotEmpty() && senderAccountId.equals(currentSession.accountId.trim(), ignoreCase = true)) {
            return null
        }
        // The message is suppressed while the same thread is open on screen; the event's thread id
        // was already trimmed above.
        if (visibleChat.visible && visibleChat.threadId?.trim() == threadId) {
            return null
        }
        val kind = event.kind?.trim()?.lowercase().orEmpty()
        // Call invitations never become chat notifications on this path.
        if (kind == "call-invite") {
            return null
        }
        // A null senderType stays null after the safe calls, is not in aiSenderTypes, and so is
        // treated as a regular chat sender.
        val aiSender = event.senderType?.trim()?.lowercase() in aiSenderTypes
        // The sender's display name wins; otherwise the default title depends on the sender type.
        // The title is capped at 32 characters.
        val senderName = compactText(
            event.senderDisplayName ?: when (event.senderType?.trim()?.lowercase()) {
                "ai_pet" -> "聆伴"
                "system" -> "聆伴提醒"
                else -> "新消息"
            },
            "新消息",
            maxLength = 32,
        )
        // The elvis chain skips only nulls, so a whitespace-only text does not fall through to
        // preview; compactText turns it into the fallback instead.
        val body = compactText(
            event.text ?: event.preview ?: messageFallbackBody(kind),
            fallback = "打开聆伴查看最新消息",
        )
        // AI senders get the ai_chat type and route, so thread "t1" from sender type "assistant"
        // routes to "ai_chat/t1". clearIdentity falls back to the message id, then to the event
        // id.
        return PelvaniaPushPayload(
            type = if (aiSender) "ai_chat_message" else "chat_message",
            title = senderName,
            body = body,
            route = "${if (aiSender) "ai_chat" else "chat"}/$threadId",
            threadId = threadId,
            messageId = event.messageId,
            conversationMode = if (aiSender) "ai" else null,
            spaceId = event.spaceId,
            eventId = event.eventId,
            accountId = currentSession.accountId,
            clearIdentity = event.clearIdentity ?: event.messageId ?: event.eventId,
            groupKey = "chat",
            occurredAt = event.occurredAt,
            sessionId = currentSession.sessionId?.trim()?.ifEmpty { null },
        )
    }

    private fun deliveryPayload(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        visibleChat: PelvaniaPushVisibleChat,
    ): PelvaniaPushPayload? {
        // The account check applies only when the event names an account. Events without one are
        // accepted, and the payload's accountId then falls back to the session's.
        val authenticatedAccountId = event.accountId?.trim()?.ifEmpty { null }
        if (authenticatedAccountId != null &&
            !authenticatedAccountId.equals(currentSession.accountId.trim(), ignoreCase = true)
        ) {
            return null
        }
        // Delivery requests with a silent or summary-only policy are dropped entirely, not shown
        // quietly.
        if (isSuppressedByPolicy(event)) {
            return null
        }
        val deliveryKind = event.deliveryKind?.trim()?.lowercase().orEmpty()
        // An empty kind, either call kind, and message-created deliveries produce no notification
        // here.
        if (deliveryKind.isEmpty() ||
            deliveryKind in callDeliveryKinds ||
            deliveryKind == "message-created"
        ) {
            return null
        }
        // Only kinds the registry recognizes as general types go on.
        if (!PelvaniaPushNotificationKindRegistry.isKnownGeneralType(deliveryKind)) {
            return null
        }
        // reminderCopy normalizes hyphens, so "account-refund-result" gets the refund title and
        // body.
        val copy = reminderCopy(deliveryKind)
        val title = compactText(copy.first, "聆伴提醒", maxLength = 32)
        val body = compactText(copy.second, "打开聆伴查看最新动态")
        val canonicalGeneralType =
            PelvaniaPushNotificationKindRegistry.isKnownGeneralType(deliveryKind)
        val threadId = if (canonicalGeneralType) {
            null
        } else {
            event.threadId?.trim()?.ifEmpty { null } ?: canonicalChatThreadId(event)
        }
        // A route built from the destination fields comes first; otherwise a fixed screen is
        // chosen by kind. For example, "account_device_bound" with no destination gives
        // "device_binding". If neither gives a route, the check below drops the event.
        val entryRoute = if (canonicalGeneralType) {
            canonicalDestinationRoute(event)
                ?: legacyGeneralDestinationRoute(deliveryKind)
        } else {
            threadId?.let { resolvedThreadId ->
                val aiSender = event.senderType?.trim()?.lowercase() in aiSenderTypes
                "${if (aiSender) "ai_chat" else "chat"}/$resolvedThreadId"
            }
        }
        if (entryRoute == null) {
            return null
        }
        if (threadId != null && visibleChat.visible && visibleChat.threadId?.trim() == threadId) {
            return null
        }
        return PelvaniaPushPayload(
            type = deliveryKind,
            title = title,
            body = body,
            route = entryRoute,
            threadId = threadId,
            messageId = event.messageId,
            spaceId = event.spaceId,
            eventId = event.eventId,
            accountId = event.accountId?.trim()?.ifEmpty { null } ?: currentSession.accountId,
            clearIdentity = event.clearIdentity ?: event.eventId,
            groupKey = event.groupKey,
            occurredAt = event.occurredAt,
            silent = event.notificationPolicy?.trim()?.lowercase() in suppressedNotificationPolicies,
            sessionId = currentSession.sessionId?.trim()?.ifEmpty { null },
        )
    }

    /**
     * Maps general kinds to screens that take no id. Hyphens become underscores, so both spellings
     * match.
     */
    private fun legacyGeneralDestinationRoute(kind: String): String? =
        when (kind.trim().lowercase().replace('-', '_')) {
            "relationship_ended" -> "relationship_ring"
            "relationship_invitation_claimed",
            "relationship_invitation_accepted",
            "relationship_invitation_rejected",
            -> "relationship_binding"
            "companion_probe_card_delivered",
            "companion_probe_card_returned",
            -> "pair_world"
            "life_screen_asset_ready" -> "life_screen"
            "life_capsule_asset_ready" -> "life_capsule"
            "handbook_export_failed" -> "relationship_handbook"
            "co_reading_completed" -> "co_reading_records"
            "account_entitlement_ready",
            "account_entitlement_sync_failed",
            "account_refund_result",
            -> "comfort_vouchers"
            "account_device_bound" -> "device_binding"
            "account_security_alert",
            "account_security_password_changed",
            "account_security_remote_logout",
            "account_deletion_completed",
            "account_deletion_failed",
            -> "account_security"
            else -> null
        }

    private fun canonicalPayload(
        event: PelvaniaPushRealtimeEvent,
        currentSession: NativeAuthSessionSnapshot,
        now: Instant,
    ): PelvaniaPushPayload? {
        // Unlike delivery requests, an account id is required: a null becomes "", which matches no
        // non-empty session account. Only the session side is trimmed.
        if (!event.accountId.orEmpty().equals(currentSession.accountId.trim(), ignoreCase = true)) {
            return null
        }
        val targets = event.targetEndpointIds
        // A null target list means any endpoint may show the event; an empty list matches none.
        if (targets != null && (targets.isEmpty() || !targets.contains(currentSession.endpointId.trim()))) {
            return null
        }
        // All three identities are required, and a blank value counts as missing.
        val eventIdentity = event.eventIdentity?.trim()?.ifEmpty { null } ?: return null
        val aggregateIdentity = event.aggregateIdentity?.trim()?.ifEmpty { null } ?: return null
        val clearIdentity = event.clearIdentity?.trim()?.ifEmpty { null } ?: return null
        val resolutionIdentity = event.resolutionIdentity?.trim()?.ifEmpty { null }
        val resolvesClearIdentity = event.resolvesClearIdentity?.trim()?.ifEmpty { null }
        // The resolution identity and resolvesClearIdentity must both be present or both be
        // absent.
        if ((resolutionIdentity == null) != (resolvesClearIdentity == null)) {
            return null
        }
        // The version must be positive, so null, 0 or a negative value rejects the event. Only
        // schema 1 is accepted.
        val aggregateVersion = event.aggregateVersion?.takeIf { it > 0L } ?: return null
        if (event.schemaVersion != 1) {
            return null
        }
        // A blank validUntil means no expiry. A non-blank validUntil that fails to parse rejects
        // the whole event through the non-local return inside let.
        val occurredAt = parseCanonicalInstant(event.occurredAt) ?: return null
        val validUntil = event.validUntil?.trim()?.ifEmpty { null }?.let {
            parseCanonicalInstant(it) ?: return null
        }
        // validUntil must be strictly later than both occurredAt and now, so an event that expires
        // exactly at now is rejected.
        if (validUntil != null && !validUntil.isAfter(occurredAt)) {
            return null
        }
        if (validUntil != null && !validUntil.isAfter(now)) {
            return null
        }
        // A null or unrecognized privacy mode rejects the event.
        val privacy = event.privacyMode?.trim()?.lowercase()
        if (privacy !in setOf("private", "generic")) return null
        // A null policy is accepted and gives a non-silent payload. "none" passes this check but
        // is dropped on the next line.
        val policy = event.notificationPolicy?.trim()?.lowercase()
        if (policy != null && policy !in setOf("full", "silent", "summary-only", "none")) {
            return null
        }
        if (policy == "none") return null
        // The kind is trimmed but keeps its case in the payload; reminderCopy does its own
        // normalization.
        val type = event.kind?.trim()?.ifEmpty { null } ?: return null
        val copy = reminderCopy(type)
        val route = canonicalDestinationRoute(event) ?: return null
        val threadId = canonicalChatThreadId(event)
        // Title and body come from the event, capped in length, and fall back to the kind's
        // default copy. Both timestamps are re-serialized in Instant's ISO-8601 form.
        val payload = PelvaniaPushPayload(
            type = type,
            title = compactText(event.title, fallback = copy.first, maxLength = 32),
            body = compactText(event.body, fallback = copy.second),
            route = route,
            // Only set for chat destinations.
            threadId = threadId,
            // The destination anchor takes precedence over the legacy message anchor.
            messageId = event.destinationAnchorId ?: event.messageId,
            conversationMode = null,
            spaceId = event.spaceId,
            eventId = event.eventId,
            accountId = event.accountId,
            clearIdentity = clearIdentity,
            eventIdentity = eventIdentity,
            aggregateIdentity = aggregateIdentity,
            predecessor = event.predecessor?.trim()?.ifEmpty { null },
            resolutionIdentity = resolutionIdentity,
            resolvesClearIdentity = resolvesClearIdentity,
            privacyMode = privacy,
            groupKey = event.groupKey,
            occurredAt = occurredAt.toString(),
            validUntil = validUntil?.toString(),
            aggregateVersion = aggregateVersion,
            schemaVersion = event.schemaVersion,
            silent = policy in suppressedNotificationPolicies,
            sessionId = currentSession.sessionId?.trim()?.ifEmpty { null },
        )
        // The registry's isDisplayable check is the last gate; a payload that fails it is
        // discarded.
        return payload.takeIf(PelvaniaPushNotificationKindRegistry::isDisplayable)
    }

    /**
     * Any parse failure, such as a missing zone or a bad format, turns into null instead of an
     * exception.
     */
    private fun parseCanonicalInstant(value: String?): Instant? {
        val text = value?.trim()?.ifEmpty { null } ?: return null
        return runCatching { Instant.parse(text) }.getOrNull()
    }

    /**
     * A thread id is set only for chat-like destination types. "co_reading" routes to chat in
     * canonicalDestinationRoute but is not listed here, so it gets a null thread id.
     */
    private fun canonicalChatThreadId(event: PelvaniaPushRealtimeEvent): String? {
        val type = event.destinationType?.trim()?.lowercase()
        if (type !in setOf("chat", "chat_message", "message", "chat_anchor", "ai_chat")) {
            return null
        }
        return event.destinationId?.trim()?.ifEmpty { null }
    }

    /**
     * Both type and id are needed. chat_anchor and co_reading also need a non-blank anchor id, so
     * co_reading with id "c9" and anchor "a1" routes to "chat/c9", but without the anchor it
     * returns null. Unknown types return null.
     */
    private fun canonicalDestinationRoute(event: PelvaniaPushRealtimeEvent): String? {
        val type = event.destinationType?.trim()?.lowercase().orEmpty()
        val id = event.destinationId?.trim()?.ifEmpty { null }
        if (type.isEmpty() || id == null) return null
        return when (type) {
            "chat", "chat_message", "message" -> "chat/$id"
            "ai_chat" -> "ai_chat/$id"
            "chat_anchor" -> event.destinationAnchorId?.trim()?.ifEmpty { null }?.let { "chat/$id" }
            "co_reading" -> event.destinationAnchorId?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { "chat/$id" }
            "diary" -> "diary/$id"
            "life_capsule" -> "life_capsule/$id"
            "co_reading_record", "co_reading_result" -> "co_reading_records/$id"
            "call" -> "call/$id"
            "pair_world" -> "pair_world/$id"
            "life_screen" -> "life_screen/$id"
            "relationship_handbook", "handbook" -> "relationship_handbook/$id"
            "relationship_binding" -> "relationship_binding/$id"
            "account_security" -> "account_security/$id"
            "device_binding" -> "device_binding/$id"
            "relationship_invitation",
            -> "relationship_binding/$id"
            "account",
            -> "account_security/$id"
            "commerce", "entitlement" -> "comfort_vouchers/$id"
            else -> null
        }
    }

    /**
     * Matched against the kind lowercased in messagePayload, using hyphenated spellings; unknown
     * kinds get the generic message body.
     */
    private fun messageFallbackBody(kind: String): String = when (kind) {
        "voice-note" -> "发来一条语音"
        "image" -> "发来一张图片"
        "video" -> "发来一段视频"
        "artifact-ready" -> "发来一项新内容"
        "activity-invite" -> "发来一个活动邀请"
        "timer-reminder-event" -> "发来一条提醒"
        else -> "发来一条消息"
    }

    /**
     * Returns title to body. Kinds are trimmed, lowercased and have hyphens turned into
     * underscores; unknown kinds get the generic reminder copy.
     */
    private fun reminderCopy(kind: String): Pair<String, String> = when (
        kind.trim().lowercase().replace('-', '_')
    ) {
        "relationship_invitation_claimed" -> "关系邀请" to "有人向你发起了关系邀请"
        "relationship_invitation_accepted" -> "关系已建立" to "关系邀请已通过"
        "relationship_invitation_rejected" -> "关系邀请" to "关系邀请未通过"
        "life_screen_asset_ready" -> "瞬间有新内容" to "打开聆伴查看最新内容"
        "life_capsule_asset_ready" -> "同拍有新内容" to "打开聆伴查看最新内容"
        "companion_probe_card_delivered" -> "有一条新互动" to "打开聆伴查看"
        "companion_probe_card_returned" -> "互动有了回应" to "打开聆伴查看最新回应"
        "handbook_export_failed" -> "关系手账导出失败" to "打开手账重新导出图片"
        "account_entitlement_ready" -> "权益已到账" to "你的权益已可以使用"
        "account_entitlement_sync_failed" -> "权益同步异常" to "打开聆伴处理权益同步"
        "account_refund_result" -> "退款结果" to "退款状态有更新"
        "account_device_bound" -> "设备连接需要处理" to "有新设备绑定了你的账号"
        "account_security_alert" -> "账号安全提醒" to "检测到一项异常"
        "account_security_password_changed" -> "账号安全提醒" to "账号密码已在其他设备修改"
        "account_security_remote_logout" -> "账号安全提醒" to "你的账号已在其他设备退出登录"
        "account_deletion_completed" -> "账号注销已完成" to "账号已经完成注销"
        "account_deletion_failed" -> "账号注销未完成" to "注销没有完成，请重新登录后处理"
        "relationship_ended" -> "关系空间有更新" to "打开聆伴查看最新状态"
        else -> "聆伴提醒" to "打开聆伴查看最新动态"
    }

    /**
     * Collapses each run of whitespace to one space and trims; an empty result returns the
     * fallback. Longer text keeps maxLength - 1 characters plus an ellipsis, so a 40-character
     * name capped at 32 becomes 31 characters and "…". Length counts UTF-16 chars.
     */
    private fun compactText(
        value: String?,
        fallback: String,
        maxLength: Int = 120,
    ): String {
        val normalized = value?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        if (normalized.isEmpty()) return fallback
        return if (normalized.length > maxLength) normalized.take(maxLength - 1) + "…" else normalized
    }

    /**
     * Values are lowercase because senderType is trimmed and lowercased before lookup.
     */
    private val aiSenderTypes = setOf("ai_pet", "ai", "assistant", "pelvania_ai")
    /**
     * These policies drop delivery requests and mark canonical payloads as silent.
     */
    private val suppressedNotificationPolicies = setOf("silent", "summary-only")
    private val callDeliveryKinds = setOf("call-invite", "call-invite-summary")

    /**
     * True only for delivery_requested events whose policy, after trimming and lowercasing, is
     * silent or summary-only.
     */
    internal fun isSuppressedByPolicy(event: PelvaniaPushRealtimeEvent): Boolean =
        event.topic.trim().lowercase() == "notification.delivery_requested" &&
            event.notificationPolicy?.trim()?.lowercase() in suppressedNotificationPolicies
}
