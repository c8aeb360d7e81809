/*
 * Gets the create-session idempotency key by calling the repository's deterministic generator with
 * fixed scope "create-session" and the stored identity.
 */
package com.pelvania.mobile.chat

internal class CreateSessionIdempotencyKey(
    private val repository: CoReadingRepository,
    private val stableIdempotencyIdentity: String,
) : () -> String {
    override fun invoke(): String = repository.deterministicCoReadingIdempotencyKey(
        "create-session",
        stableIdempotencyIdentity
    )
}
