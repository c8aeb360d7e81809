/*
 * Produces a new chat id on each call: "ai-chat-" followed by a random UUID.
 */
package com.pelvania.mobile.chat

import java.util.UUID

internal object GeneratedAiChatIdSupplier : () -> String {
    override fun invoke(): String = "ai-chat-${UUID.randomUUID()}"
}
