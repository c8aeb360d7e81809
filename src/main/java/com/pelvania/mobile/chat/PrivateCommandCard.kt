/*
 * Builds a command card by running a pair-chat command against the API for one session snapshot.
 * Mediate starts a mediator session on the shared thread and reports its opening message. Any
 * other command posts its detail to the relationship pet, checks that the message landed off the
 * shared thread, then reads and summarizes that message's agent operation.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal fun privateCommandCard(
    command: PairChatPelvaniaCommand,
    repository: PairChatPelvaniaRepository,
    normalizedThreadId: String,
    requestId: String,
): suspend (NativeAuthSessionSnapshot) -> PairChatPelvaniaCard? = { snapshot ->
    if (command == PairChatPelvaniaCommand.MEDIATE) {
        // Starts the session with an empty JSON object body and sends the request ID as the
        // Idempotency-Key header.
        val startResponse = repository.postNativeToolJson(
            snapshot,
            "/message-threads/${PairChatPelvaniaRepository.encodePathSegment(normalizedThreadId)}/mediator-sessions",
            simpleJsonObject(),
            mapOf("Idempotency-Key" to requestId),
        )
        val start = parseMediatorSessionStart(startResponse)
        // Falls back to a fixed opening text when the start response has no message text, and to
        // the caller's thread ID when it has no thread ID.
        PairChatPelvaniaCard(
            command = command,
            skillCode = specFor(command).skillCode,
            responseType = "completed",
            visibility = "pair_visible",
            cardType = "mediator_session",
            title = command.label,
            body = start.messageText ?: "小中间人已打开",
            messageId = start.messageId,
            threadId = start.threadId ?: normalizedThreadId,
            replayState = "fresh",
            runtimeStatus = start.status,
        )
    } else {
        val privateMessageJson = repository.postCanonicalTextMessageWithHeadersJson(
            snapshot,
            simpleJsonObject(
                "petChatTarget" to simpleJsonString("relationship_pet"),
                "text" to simpleJsonString(command.detail),
            ),
            mapOf("Idempotency-Key" to requestId),
        )
        val privateMessage = parsePairChatPrivateSourceMessage(privateMessageJson)
        // Equal IDs mean the API put this private command on the shared pair thread, so the
        // function throws instead of building a private card.
        if (privateMessage.threadId == normalizedThreadId) {
            throw IllegalArgumentException(
                "Core API resolved a private command onto the shared pair thread.",
            )
        }
        val operationResponse = repository.getNativeToolJson(
            snapshot,
            "/messages/${PairChatPelvaniaRepository.encodePathSegment(privateMessage.id)}/agent-operation",
        )
        // Passing the expected source message ID ties the parsed operation to the message that was
        // just posted.
        val operation = parseAiChatOperationObservation(
            rawJson = operationResponse,
            expectedSourceMessageId = privateMessage.id,
        )
        // Response type, body and runtime status all come from that single operation read, so the
        // card shows its state at that moment.
        PairChatPelvaniaCard(
            command = command,
            skillCode = specFor(command).skillCode,
            responseType = pairChatResponseType(operation),
            visibility = "private_to_actor",
            cardType = "product_message_submission",
            title = command.label,
            body = pairChatOperationSummary(operation),
            messageId = privateMessage.id,
            threadId = privateMessage.threadId,
            replayState = "fresh",
            runtimeStatus = operation.state,
            operationRetryable = operation.retryable,
            operationUpdatedAt = operation.updatedAt,
        )
    }
}
