package com.pelvania.mobile.push

/**
 * Null or blank account ids collapse to "unknown-account". The account is lowercased but the
 * identity is only trimmed, so (" Alice ", " t1 ") gives "alice:t1".
 */
fun notificationRegistryIdentity(accountId: String?, identity: String): String {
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
    // Components are joined with the unit separator in a fixed order, with type before route.
    // Length prefixes keep a null ("-") distinct from an empty value ("0:").
    return components.joinToString(separator = "\u001F", transform = ::canonicalTokenComponent)
}

// Length-prefixes the trimmed value; null becomes "-".
internal fun canonicalTokenComponent(value: String?): String {
    return value?.trim()?.let { text -> "${text.length}:$text" } ?: "-"
}

fun String?.isChatRoute(): Boolean {
    // Dots and hyphens are normalized first, so "Pair-Chat/9" still matches "pair_chat/".
    val normalized = normalizedPushToken()
    return normalized == "chat" ||
        normalized.startsWith("chat/") ||
        normalized.startsWith("pair_chat/") ||
        normalized.startsWith("ai_chat/") ||
        normalized.startsWith("pelvania://chat") ||
        normalized.startsWith("pelvania://pair_chat") ||
        normalized.startsWith("pelvania://ai_chat")
}

/**
 * Null and blank input both give "", never null.
 */
internal fun String?.normalizedPushToken(): String {
    return this
        ?.trim()
        ?.lowercase()
        ?.replace('.', '_')
        ?.replace('-', '_')
        ?.takeIf(String::isNotEmpty)
        ?: ""
}
