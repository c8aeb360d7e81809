package com.pelvania.mobile.chat

import java.util.UUID

/**
 * Each call gives a new random id, e.g. "pair-chat-pelvania-" followed by a 36-character UUID.
 */
private object NewPairChatId : () -> String {
    override fun invoke(): String = "pair-chat-pelvania-${UUID.randomUUID()}"
}
