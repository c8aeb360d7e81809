package com.pelvania.mobile.chat

/** busy-agent 提示描述符。 */
data class BusyPromptDescriptor(
    val showAiPrompt: Boolean,
    val promptText: String,
    val deadlineAt: String? = null
)
