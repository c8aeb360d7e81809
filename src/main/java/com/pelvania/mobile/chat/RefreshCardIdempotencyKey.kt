/*
 * Supplies "refresh-card" idempotency keys by passing the fixed refresh identity to the repository
 * on each invocation.
 */
package com.pelvania.mobile.chat

// extracted from CoReadingRepository
private class RefreshCardIdempotencyKey(
        private val repository: CoReadingRepository,
        private val refreshIdentity: String,
    ): () -> String {

    override fun invoke(): String {
            return repository.deterministicCoReadingIdempotencyKey("refresh-card", refreshIdentity)
        }
}
