/*
 * Reads, saves and clears a stored unpair attempt by account; clear also takes the expected
 * idempotency key.
 */
package com.pelvania.mobile.binding

interface RelationshipUnpairAttemptStore {
    fun read(accountId: String): RelationshipUnpairAttempt?

    fun save(attempt: RelationshipUnpairAttempt)

    fun clear(
        accountId: String,
        expectedIdempotencyKey: String,
    )
}
