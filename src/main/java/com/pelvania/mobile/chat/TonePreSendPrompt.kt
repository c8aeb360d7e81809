package com.pelvania.mobile.chat

/**
 * The tone check card shown before a draft is sent. allowedActions names what the server still
 * accepts (send_original, rewrite, confirm_rewrite, cancel); actionInFlight is the one being sent.
 */
data class TonePreSendPrompt(
    val intentId: String,
    val clientMessageId: String = "",
    val originalText: String = "",
    val candidateText: String? = null,
    val allowedActions: Set<String> = emptySet(),
    val deadlineAt: String? = null,
    val quote: ChatMessageQuote? = null,
    val rewriteFailed: Boolean = false,
    val rewriteRequested: Boolean = false,
    val cancelRequested: Boolean = false,
    val cancelling: Boolean = false,
    val loading: Boolean = false,
    val actionInFlight: String? = null,
    val message: String? = null,
)
