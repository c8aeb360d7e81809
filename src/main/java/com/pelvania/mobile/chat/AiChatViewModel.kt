package com.pelvania.mobile.chat

/**
 * Returns the trimmed text of the newest non-empty assistant message in [nextItems]
 * whose id was not already present in [previousItems], or null if there is none.
 */
internal fun latestNewAssistantText(
    previousItems: List<AiChatMessage>,
    nextItems: List<AiChatMessage>,
): String? {
    // A set keeps each id lookup constant-time.
    val previousIds = previousItems.mapTo(mutableSetOf()) { it.id }
    // Reversed, so the newest match wins: if two new replies arrive, the later one is returned.
    return nextItems
        .asReversed()
        .firstOrNull { message ->
            !message.isFromUser &&
                message.text.trim().isNotEmpty() &&
                message.id !in previousIds
        }
        ?.text
        ?.trim()
}
