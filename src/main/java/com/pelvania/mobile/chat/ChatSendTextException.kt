/*
 * Wraps a text-send failure with thread state and optional client message id, reusing the cause's
 * message or a fixed default.
 */
package com.pelvania.mobile.chat

class ChatSendTextException(
    val state: ChatThreadState,
    val clientMessageId: String?,
    cause: Throwable,
) : IllegalStateException(cause.message ?: "发送文字消息失败。", cause)
