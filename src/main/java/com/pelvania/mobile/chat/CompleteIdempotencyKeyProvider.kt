/*
 * Each call passes the fixed operation "complete" and publishIdentity to
 * deterministicCoReadingIdempotencyKey.
 */
package com.pelvania.mobile.chat

internal fun CoReadingRepository.completeIdempotencyKeyProvider(
    publishIdentity: String,
): () -> String = {
    deterministicCoReadingIdempotencyKey("complete", publishIdentity)
}
