/*
 * Local submission states for a tool confirmation's action.
 */
package com.pelvania.mobile.chat

internal enum class AiChatToolConfirmationActionState {
    READY,
    SUBMITTING,
    RETRYABLE,
    COMPLETED,
    FAILED
}
