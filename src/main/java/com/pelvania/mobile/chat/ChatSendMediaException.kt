/*
 * Wraps a media-send failure with thread state and optional client message id, reusing the cause's
 * message or a fixed default.
 */
package com.pelvania.mobile.chat

class ChatSendMediaException(
    val state: ChatThreadState,
    val clientMessageId: String?,
    cause: Throwable,
) : IllegalStateException(cause.message ?: "发送附件失败。", cause)
