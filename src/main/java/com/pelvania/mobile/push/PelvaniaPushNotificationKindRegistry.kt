/*
 * Decides whether a push payload may be shown, which group it joins and what title and body it
 * displays. Type strings are always compared after normalize folds case and turns '.' and '-' into
 * '_'. isDisplayable sends each fixed general kind to a per-kind route-prefix check, and each chat
 * kind to a check that the route points at the payload's thread. Routes pass through
 * normalizeRoute and isSafeRoute first. groupFor and copyFor then pick the group and text, and a
 * "generic" privacy mode swaps per-kind text for per-group text.
 */
package com.pelvania.mobile.push

import java.util.Locale

object PelvaniaPushNotificationKindRegistry {
    /**
     * The general kinds, written in normalized form; a type outside this set and the chat kinds is
     * never displayable.
     */
    private val generalKinds = setOf(
        "relationship_invitation_claimed",
        "relationship_invitation_accepted",
        "relationship_invitation_rejected",
        "relationship_ended",
        "life_capsule_asset_ready",
        "life_screen_asset_ready",
        "co_reading_completed",
        "account_security_alert",
        "account_security_remote_logout",
        "account_security_password_changed",
        "account_device_bound",
        "account_entitlement_ready",
        "account_entitlement_sync_failed",
        "account_refund_result",
        "handbook_export_failed",
        "account_deletion_completed",
        "account_deletion_failed",
        "companion_probe_card_delivered",
        "companion_probe_card_returned"
    )

    /**
     * Keyed by the normalized name, so "Account.Security-Alert" looks up as
     * "account_security_alert"; the entries are already normalized, so each key equals its value.
     */
    private val generalKindAliases = generalKinds.associateBy(::normalize)
    /**
     * Keys are in normalized form so that lookups through normalize match them, e.g.
     * "chat.message-created".
     */
    private val chatKindAliases = setOf("message_created", "chat_message_created").associateWith { it }

    fun isDisplayable(payload: PelvaniaPushPayload): Boolean {
        // clearIdentity is tried before eventId; a payload with neither non-blank is rejected
        // before its type is checked.
        val identity = payload.clearIdentity?.trim().takeIf { !it.isNullOrEmpty() }
            ?: payload.eventId?.trim().takeIf { !it.isNullOrEmpty() }
            ?: return false
        // A chat kind counts only when the payload also reports isChatMessage; every other type is
        // refused.
        return when {
            isKnownGeneralType(payload.type) -> {
                isDestinationCompatible(payload.type, payload.route)
            }
            isKnownChatType(payload.type) && payload.isChatMessage -> {
                isChatDestinationCompatible(payload)
            }
            else -> false
        }
    }

    fun isKnownGeneralType(type: String?): Boolean = generalKindAliases.containsKey(normalize(type))
    /**
     * A blank route is accepted only for the three invitation kinds. Otherwise the route must be
     * safe, and known general kinds must also sit under their own owner route. Any other type
     * needs only a safe route.
     */
    internal fun isDestinationCompatible(type: String?, route: String?): Boolean =
        when {
            // Relationship invitations may arrive without a route.
            route?.isNotBlank() != true &&
                normalize(type) in setOf(
                    "relationship_invitation_claimed",
                    "relationship_invitation_accepted",
                    "relationship_invitation_rejected"
                ) -> true
            // This checks the raw route, so "/home" gets through here because of its leading
            // slash; normalizeRoute later strips the slash and rejects it.
            !isSafeRoute(route) -> false
            isKnownGeneralType(type) -> isGeneralDestinationCompatible(type, route)
            else -> true
        }
    private fun isKnownChatType(type: String?): Boolean = chatKindAliases.containsKey(normalize(type))

    /**
     * Branch order matters: the chat flags are read only for types outside the general list, and
     * the final else catches both the relationship kinds and any unrecognized type.
     */
    fun groupFor(payload: PelvaniaPushPayload): String = when {
        isKnownGeneralType(payload.type).not() && payload.isHumanChatMessage -> "chat"
        isKnownGeneralType(payload.type).not() && payload.isAiChatMessage -> "ai_chat"
        normalize(payload.type) == "life_capsule_asset_ready" -> "life_capsule"
        normalize(payload.type) == "life_screen_asset_ready" -> "life_screen"
        normalize(payload.type) == "co_reading_completed" -> "co_reading"
        normalize(payload.type) in setOf(
            "account_entitlement_ready",
            "account_entitlement_sync_failed",
            "account_refund_result"
        ) -> "commerce"
        normalize(payload.type) in setOf(
            "account_security_alert",
            "account_security_remote_logout",
            "account_security_password_changed",
            "account_device_bound"
        ) -> "account_security"
        normalize(payload.type) in setOf(
            "handbook_export_failed",
            "account_deletion_failed",
            "account_deletion_completed"
        ) -> "task_failure"
        normalize(payload.type) in setOf(
            "companion_probe_card_delivered",
            "companion_probe_card_returned"
        ) -> "companion"
        else -> "relationship"
    }

    fun copyFor(payload: PelvaniaPushPayload): Pair<String, String> {
        // In generic mode, in any case, only the group decides the text, so a chat payload's own
        // title and body are not shown.
        if (payload.privacyMode.equals("generic", ignoreCase = true)) {
            return when (groupFor(payload)) {
                "co_reading" -> "共读" to "有一项新内容"
                "companion" -> "有一条新互动" to "打开聆伴查看"
                "ai_chat" -> "聆伴对话" to "你有一条新回复"
                "life_capsule" -> "同拍" to "有一项新内容"
                "commerce" -> "账号与交易结果" to "有一项结果可以查看"
                "task_failure" -> "任务失败" to "有一项任务需要处理"
                "relationship" -> "关系请求与结果" to "有一项关系提醒"
                "chat" -> "聊天消息" to "你有一条新消息"
                "account_security" -> "账号安全提醒" to "有一项安全提醒"
                "life_screen" -> "瞬间" to "有一项新内容"
                else -> "聆伴提醒" to "有一项新提醒"
            }
        }
        // Non-general chat payloads keep their own title and body; the table below only covers
        // general kinds.
        if (!isKnownGeneralType(payload.type) && payload.isChatMessage) {
            return payload.title to payload.body
        }
        // Each general kind has fixed copy; a type that matches none gets the fallback pair.
        return when (normalize(payload.type)) {
            "relationship_invitation_claimed" -> "关系邀请" to "有人向你发起了关系邀请"
            "relationship_invitation_accepted" -> "关系已建立" to "关系邀请已通过"
            "relationship_invitation_rejected" -> "关系邀请" to "关系邀请未通过"
            "relationship_ended" -> "关系空间有更新" to "打开聆伴查看最新状态"
            "life_capsule_asset_ready" -> "同拍有新内容" to "打开聆伴查看最新内容"
            "life_screen_asset_ready" -> "瞬间有新内容" to "打开聆伴查看最新内容"
            "co_reading_completed" -> "共读完成" to "打开聊天流查看共读结果"
            "account_security_alert" -> "账号安全提醒" to "检测到一项异常"
            "account_security_remote_logout" -> "账号安全提醒" to "你的账号已在其他设备退出登录"
            "account_security_password_changed" -> "账号安全提醒" to "账号密码已在其他设备修改"
            "account_device_bound" -> "设备连接需要处理" to "有新设备绑定了你的账号"
            "account_entitlement_ready" -> "权益已到账" to "你的权益已可以使用"
            "account_entitlement_sync_failed" -> "权益同步异常" to "打开聆伴处理权益同步"
            "account_refund_result" -> "退款结果" to "退款状态有更新"
            "handbook_export_failed" -> "关系手账导出失败" to "打开手账重新导出图片"
            "account_deletion_failed" -> "账号注销未完成" to "注销没有完成，请重新登录后处理"
            "account_deletion_completed" -> "账号注销已完成" to "账号已经完成注销"
            "companion_probe_card_delivered" -> "有一条新互动" to "打开聆伴查看"
            "companion_probe_card_returned" -> "互动有了回应" to "打开聆伴查看最新回应"
            else -> "聆伴提醒" to "有一项新提醒"
        }
    }

    /**
     * Rejects empty routes, anything holding "://", anything starting with "home" (so "homepage"
     * too), and exactly inbox or badge in any case. The "home" test is case-sensitive, and
     * normalizeRoute lowercases before calling this.
     */
    private fun isSafeRoute(route: String?): Boolean {
        val normalized = route?.trim().orEmpty()
        return normalized.isNotEmpty() &&
            !normalized.contains("://") &&
            !normalized.startsWith("home") &&
            !normalized.equals("inbox", ignoreCase = true) &&
            !normalized.equals("badge", ignoreCase = true)
    }

    /**
     * An empty first segment is accepted, so the bare "chat" route passes for any thread. Example:
     * route " /AI_Chat/T9 " with threadId "t9" normalizes to "ai_chat/t9". The root is ai_chat and
     * the segment "t9" matches.
     */
    private fun isChatDestinationCompatible(payload: PelvaniaPushPayload): Boolean {
        val route = normalizeRoute(payload.route) ?: return false
        // A blank threadId fails at once, since nothing can be matched against the route.
        val threadId = payload.threadId?.trim().orEmpty().ifEmpty { return false }
        // Only the plain "chat" route is accepted without a sub-path.
        val segment = sequenceOf("chat", "pair_chat", "ai_chat").firstNotNullOfOrNull { root ->
            when {
                // A bare "pair_chat" or "ai_chat" matches no branch and fails, as does "chatroom",
                // because a root must be followed by '/'.
                root == "chat" && route == root -> root to ""
                route.startsWith("$root/") -> root to route.substringAfter("$root/")
                else -> null
            }
        } ?: return false
        // The route and threadId are both lowercased. "/pair_chat/t42/msg/" with
        // threadId "t42" gives "t42" and passes.
        return segment.second.substringBefore('/').let { it.isEmpty() || it == threadId.lowercase(Locale.ROOT) }
    }

    /**
     * The route is normalized and checked for safety again, then each kind must sit at or under
     * its owner route; an unknown kind is refused.
     */
    private fun isGeneralDestinationCompatible(type: String?, route: String?): Boolean {
        val normalizedRoute = normalizeRoute(route) ?: return false
        // Companion cards also accept any path under "ai_chat/", but not the bare "ai_chat".
        // Entitlement and refund kinds accept both the singular and plural voucher owners.
        return when (normalize(type)) {
            "relationship_invitation_rejected",
            "relationship_invitation_accepted",
            "relationship_invitation_claimed" -> isRouteIn(normalizedRoute, "relationship_binding")
            "account_security_alert",
            "account_security_remote_logout",
            "account_security_password_changed" -> isRouteIn(normalizedRoute, "account_security")
            "companion_probe_card_delivered",
            "companion_probe_card_returned" -> isRouteIn(normalizedRoute, "pair_world") || normalizedRoute.startsWith("ai_chat/")
            "life_capsule_asset_ready" -> isRouteIn(normalizedRoute, "life_capsule")
            "account_device_bound" -> isRouteIn(normalizedRoute, "device_binding")
            "account_entitlement_sync_failed",
            "account_entitlement_ready",
            "account_refund_result" -> isRouteIn(normalizedRoute, "comfort_vouchers") || isRouteIn(normalizedRoute, "comfort_voucher")
            "handbook_export_failed" -> isRouteIn(normalizedRoute, "relationship_handbook")
            "account_deletion_failed",
            "account_deletion_completed" -> isRouteIn(normalizedRoute, "account_security")
            "co_reading_completed" -> isRouteIn(normalizedRoute, "co_reading_records") || isRouteIn(normalizedRoute, "chat")
            "life_screen_asset_ready" -> isRouteIn(normalizedRoute, "life_screen")
            "relationship_ended" -> {
                isRouteIn(normalizedRoute, "relationship_ring") ||
                    isRouteIn(normalizedRoute, "relationship_handbook")
            }
            else -> false
        }
    }

    /**
     * The '/' keeps siblings apart: "account_security_log" is not under "account_security", while
     * "account_security" and "account_security/x" are.
     */
    private fun isRouteIn(route: String, owner: String): Boolean =
        route == owner || route.startsWith("$owner/")

    private fun normalizeRoute(route: String?): String? {
        // Whitespace is trimmed before slashes, so " /Chat/T42/ " becomes "chat/t42"; an empty or
        // unsafe result gives null.
        val normalized = route?.trim()?.trim('/')?.lowercase(Locale.ROOT)
            ?.takeIf(String::isNotEmpty)
        return normalized?.takeIf(::isSafeRoute)
    }
    /**
     * Null becomes the empty string, which matches no kind; "co-reading.completed" normalizes to
     * "co_reading_completed".
     */
    private fun normalize(value: String?): String =
        value?.trim()?.lowercase(Locale.ROOT)?.replace('.', '_')?.replace('-', '_').orEmpty()
}
