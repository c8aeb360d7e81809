/*
 * Supplies "fresh-together" idempotency keys by passing the fixed session id to the repository on
 * every invocation.
 */
package com.pelvania.mobile.chat

// extracted from CoReadingRepository
private class FreshTogetherIdempotencyKey(
        private val repository: CoReadingRepository,
        private val normalizedSessionId: String,
    ): () -> String {

    override fun invoke(): String {
            return repository.deterministicCoReadingIdempotencyKey("fresh-together", normalizedSessionId)
        }
}
