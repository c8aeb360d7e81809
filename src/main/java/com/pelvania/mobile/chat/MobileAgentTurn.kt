/*
 * Parses an AI chat operation from JSON and checks it before use. The operation may sit under
 * "agentOperation" or "operation", or be the root itself. Parsing rejects any state outside
 * PRODUCT_MESSAGE_OPERATION_STATES. It also rejects an operation whose source message id differs
 * from the one submitted. aiChatOperationStatusLabel then maps a checked observation to a
 * user-facing Chinese status line.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * This is the whole set of accepted states. Parsing rejects every other state, and each state here
 * has its own branch in the label function.
 */
val PRODUCT_MESSAGE_OPERATION_STATES: Set<String> =
    setOf("accepted", "processing", "queued", "completed", "no_output", "suppressed", "interrupted", "retryable", "failed")

internal fun parseAiChatOperationObservation(rawJson: String, expectedSourceMessageId: String): AiChatOperationObservation {
    val root = SimpleJsonObject.parse(rawJson)
    // The operation may be wrapped in "agentOperation" or "operation", or be the root itself.
    val observation = (root.obj("agentOperation") ?: root.obj("operation") ?: root).let { operation ->
        AiChatOperationObservation(
            operationRef = operation.requiredString("operationRef"),
            sourceMessageId = operation.requiredString("sourceMessageId"),
            state = operation.requiredString("state"),
            retryable = operation.requiredBoolean("retryable"),
            responseMessageId = operation.string("responseMessageId"),
            updatedAt = operation.requiredString("updatedAt"),
        )
    }
    // require throws IllegalArgumentException, which names the unexpected state.
    require(observation.state in PRODUCT_MESSAGE_OPERATION_STATES) {
        "Unsupported product message operation state: ${observation.state}"
    }
    // This stops an observation for a different message from being applied to the one just sent.
    require(observation.sourceMessageId == expectedSourceMessageId) {
        "Product message operation does not belong to the submitted message"
    }
    return observation
}

internal fun aiChatOperationStatusLabel(operation: AiChatOperationObservation): String {
    // The suffix is used only by the "interrupted" and "failed" labels. For example, "failed" with
    // retryable true ends with the retry wording. The "retryable" state always offers a retry,
    // whatever the flag says.
    val suffix = if (operation.retryable) "，可以重试。" else "。"
    // "accepted", "queued" and "processing" share one label. The else branch is reached only by
    // states outside the accepted set.
    return when (operation.state) {
        "accepted", "queued", "processing" -> "聆伴已收到，正在处理这条消息。"
        "completed" -> "聆伴已完成这条消息。"
        "no_output" -> "这条消息暂时没有可展示的回复。"
        "interrupted" -> "这条消息的处理被中断$suffix"
        "retryable" -> "聆伴暂时无法完成，可以重试。"
        "suppressed" -> "这条消息按服务端策略暂不展示回复。"
        "failed" -> "聆伴这次没有完成处理$suffix"
        else -> "聆伴正在处理这条消息。"
    }
}
