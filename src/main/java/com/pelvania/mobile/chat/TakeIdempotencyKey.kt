/*
 * Gets the take idempotency key from the repository's deterministic generator, using fixed scope
 * "take" and the stored identity.
 */
package com.pelvania.mobile.chat

internal class TakeIdempotencyKey(
    private val repository: CoReadingRepository,
    private val takeIdentity: String,
) : () -> String {
    override fun invoke(): String = repository.deterministicCoReadingIdempotencyKey(
        "take",
        takeIdentity
    )
}
