/*
 * Sends a partner interaction through the repository, reusing the provisional client message id as
 * the idempotency key.
 */
package com.pelvania.mobile.chat

internal suspend fun sendPartnerReceipt(
    repository: PairChatInteractionRepository,
    type: PairChatInteractionType,
    source: PairChatInteractionSource,
    currentThreadId: String,
    provisionalClientMessageId: String,
    preferredSpaceId: String?,
): PairChatInteractionReceipt {
    // Arguments are passed unchanged, and any exception reaches the caller.
    return repository.sendInteraction(
        kind = type,
        source = source,
        threadId = currentThreadId,
        idempotencyKey = provisionalClientMessageId,
        preferredSpaceId = preferredSpaceId,
    )
}
