/*
 * Marks a pending idempotency key entry stale when its age exceeds 900,000 ms. For example,
 * created at 1,000 with now at 901,000 is exactly 900,000 ms old and is kept.
 */
package com.pelvania.mobile.chat

// extracted from CoReadingRepository
private class StaleIdempotencyKeyPredicate(
    private val nowEpochMs: Long,
) : (MutableMap.MutableEntry<String, CoReadingRepository.PendingIdempotencyKey>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, CoReadingRepository.PendingIdempotencyKey>): Boolean {
        val (_, value) = entry
        // Keys older than 15 minutes are stale.
        return nowEpochMs - value.createdAtEpochMs > 900_000L
    }
}
