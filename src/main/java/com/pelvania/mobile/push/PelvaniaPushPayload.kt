/*
 * Models a decoded push message and derives from it the strings that keep notifications apart.
 * notificationIdentity picks one fallback identity. notificationRegistryIdentity scopes that
 * identity to an account, and a registry turns the result into an int id.
 * notificationLaunchTokenIdentity joins the scoped identity with routing fields into an
 * unambiguous token. Chat classification compares tokens through normalizedPushToken, which trims,
 * lowercases and maps '.' and '-' to '_', so "AI-Chat.x" compares as "ai_chat_x".
 */
package com.pelvania.mobile.push


data class PelvaniaPushPayload(
    val type: String,
    val title: String,
    val body: String,
    val route: String? = null,
    val threadId: String? = null,
    val messageId: String? = null,
    val conversationMode: String? = null,
    val spaceId: String? = null,
    val eventId: String? = null,
    val accountId: String? = null,
    val clearIdentity: String? = null,
    val eventIdentity: String? = null,
    val aggregateIdentity: String? = null,
    val predecessor: String? = null,
    val resolutionIdentity: String? = null,
    val resolvesClearIdentity: String? = null,
    val privacyMode: String? = null,
    val groupKey: String? = null,
    val occurredAt: String? = null,
    val validUntil: String? = null,
    val aggregateVersion: Long? = null,
    val schemaVersion: Int? = null,
    val silent: Boolean = false,
    val sessionId: String? = null,
) {
    val isChatMessage: Boolean
        get() = PelvaniaPushPayloadParser.isChatType(type) || route.isChatRoute()
    /**
     * Any one of three signals is enough: conversationMode "ai" in any case, a normalized type
     * starting "ai_chat_", or a route starting "ai_chat/". The route check only trims and
     * lowercases, so it does not map '-' or '.'.
     */
    val isAiChatMessage: Boolean
        get() = conversationMode?.trim()?.equals("ai", ignoreCase = true) == true ||
            type.normalizedPushToken().startsWith("ai_chat_") ||
            route?.trim()?.lowercase()?.startsWith("ai_chat/") == true
    /**
     * A payload with a chat type or chat route still counts as non-human when it is an AI chat or
     * its type is known to the registry as general.
     */
    val isHumanChatMessage: Boolean
        get() = isChatMessage && !isAiChatMessage && !PelvaniaPushNotificationKindRegistry.isKnownGeneralType(type)
    /**
     * The first non-blank field in this order wins, so clearIdentity takes precedence over
     * everything else. Blank strings count as absent. If every field is null or blank, all such
     * payloads share "pelvania-push".
     */
    fun notificationIdentity(): String = listOf(
        clearIdentity,
        eventIdentity,
        eventId,
        messageId,
        threadId,
        route,
        type,
        title,
        body,
    ).firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) } ?: "pelvania-push"
    /**
     * The key includes the account, so the same identity under two accounts gives two different
     * keys; the int itself comes from the registry.
     */
    fun stableNotificationId(
        registry: PelvaniaNotificationIdRegistry,
    ): Int = registry.idFor(
        notificationRegistryIdentity(
            accountId = accountId,
            identity = notificationIdentity(),
        ),
    )
    fun launchTokenIdentity(): String = notificationLaunchTokenIdentity(
        accountId = accountId,
        identity = notificationIdentity(),
        route = route,
        type = type,
        threadId = threadId,
        messageId = messageId,
        conversationMode = conversationMode,
        spaceId = spaceId,
        eventId = eventId,
        clearIdentity = clearIdentity,
        sessionId = sessionId,
    )
}

fun notificationRegistryIdentity(accountId: String?, identity: String): String {
    // A missing or blank account becomes "unknown-account". Only the account is lowercased, while
    // the identity is just trimmed: " Bob " and "M1" give "bob:M1".
    val normalizedAccount = accountId?.trim()?.lowercase().takeUnless { it.isNullOrEmpty() }
        ?: "unknown-account"
    return "$normalizedAccount:${identity.trim()}"
}

fun notificationLaunchTokenIdentity(
    accountId: String?,
    identity: String,
    route: String?,
    type: String? = null,
    threadId: String? = null,
    messageId: String? = null,
    conversationMode: String? = null,
    spaceId: String? = null,
    eventId: String? = null,
    clearIdentity: String? = null,
    sessionId: String? = null
): String {
    val components = listOf(
        notificationRegistryIdentity(accountId, identity),
        type,
        route,
        threadId,
        messageId,
        conversationMode,
        spaceId,
        eventId,
        clearIdentity,
        sessionId
    )
    // Fields are joined with the unit-separator character. Length prefixes keep null ("-")
    // distinct from empty ("0:"), and a value that contains the separator cannot shift later
    // fields.
    return components.joinToString(separator = "\u001F", transform = ::canonicalTokenComponent)
}

// Length-prefixes the trimmed value; null becomes "-".
internal fun canonicalTokenComponent(value: String?): String {
    return value?.trim()?.let { text -> "${text.length}:$text" } ?: "-"
}

fun String?.isChatRoute(): Boolean {
    val normalized = normalizedPushToken()
    // Matching happens after normalization, so a route of "pair-chat/7" matches the "pair_chat/"
    // prefix.
    return normalized == "chat" ||
        normalized.startsWith("chat/") ||
        normalized.startsWith("pair_chat/") ||
        normalized.startsWith("ai_chat/") ||
        normalized.startsWith("pelvania://chat") ||
        normalized.startsWith("pelvania://pair_chat") ||
        normalized.startsWith("pelvania://ai_chat")
}

internal fun String?.normalizedPushToken(): String {
    // Null, empty and all-whitespace input all yield "".
    return this
        ?.trim()
        ?.lowercase()
        ?.replace('.', '_')
        ?.replace('-', '_')
        ?.takeIf(String::isNotEmpty)
        ?: ""
}
