/*
 * Creates a PendingIdempotencyKey stamped with the time given at construction. The string argument
 * is ignored. The value comes from the factory when one is set, otherwise it is
 * "android-co-reading-<operation>-" followed by a random UUID.
 */
package com.pelvania.mobile.chat

import java.util.UUID

// extracted from CoReadingRepository
@Suppress("UNUSED_PARAMETER")
private class PendingIdempotencyKeyCreator(
    private val idempotencyKeyFactory: (() -> String)?,
    private val normalizedOperation: String,
    private val nowEpochMs: Long,
) : (String) -> CoReadingRepository.PendingIdempotencyKey {
    override fun invoke(it: String): CoReadingRepository.PendingIdempotencyKey {
        val resolvedKey = idempotencyKeyFactory?.invoke()
            ?: "android-co-reading-$normalizedOperation-${UUID.randomUUID()}"
        return CoReadingRepository.PendingIdempotencyKey(
            value = resolvedKey,
            createdAtEpochMs = nowEpochMs,
        )
    }
}
