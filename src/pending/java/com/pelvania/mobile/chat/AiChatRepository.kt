package com.pelvania.mobile.chat

import java.util.UUID

/**
 * Not trimmed: spaceId "abc" gives "app-private-pet-abc".
 */
private fun defaultConversationId(spaceId: String): String =
    "app-private-pet-$spaceId"

/**
 * Trims first, so " 42 " and "42" both give "personal-pet:42".
 */
private fun personalPetSpaceId(accountId: String): String =
    "personal-pet:${accountId.trim()}"

/**
 * Always throws; returning Nothing lets callers use it as an expression.
 */
private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("AiChatRepository missing dependency for $methodName")

/**
 * Appends the user message and then the assistant reply. timestampFactory is called once per
 * message, so the two times may differ.
 */
internal fun AiChatConversationState.appendUserTurn(
    userText: String,
    assistantText: String,
    userKind: String,
    timestampFactory: () -> String
): AiChatConversationState =
    copy(
        items = items +
            AiChatMessage(
                id = "user-${UUID.randomUUID()}",
                role = "user",
                kind = userKind,
                text = userText,
                createdAt = timestampFactory()
            ) +
            AiChatMessage(
                id = "assistant-${UUID.randomUUID()}",
                role = "assistant",
                kind = "text",
                text = assistantText,
                createdAt = timestampFactory()
            )
    )

internal fun AiChatConversationState.appendAssistantTurn(
    assistantText: String,
    timestampFactory: () -> String
): AiChatConversationState =
    copy(
        items = items +
            AiChatMessage(
                id = "assistant-${UUID.randomUUID()}",
                role = "assistant",
                kind = "text",
                text = assistantText,
                createdAt = timestampFactory()
            )
    )
