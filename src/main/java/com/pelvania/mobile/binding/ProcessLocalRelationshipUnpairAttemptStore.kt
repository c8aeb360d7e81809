/*
 * Keeps unpair attempts in an in-memory map keyed by trimmed account id, so they last only as long
 * as the process, with every access synchronized on the store.
 */
package com.pelvania.mobile.binding

internal class ProcessLocalRelationshipUnpairAttemptStore : RelationshipUnpairAttemptStore {
    private val values = mutableMapOf<String, RelationshipUnpairAttempt>()

    @Synchronized
    override fun read(accountId: String): RelationshipUnpairAttempt? =
        values[accountId.trim()]

    @Synchronized
    override fun save(attempt: RelationshipUnpairAttempt) {
        values[attempt.accountId.trim()] = attempt.normalized()
    }

    @Synchronized
    override fun clear(
        accountId: String,
        expectedIdempotencyKey: String
    ) {
        val key = accountId.trim()
        // Removes the entry only when its idempotency key equals the trimmed expected key; a
        // missing entry or a different key leaves the map unchanged.
        if (values[key]?.idempotencyKey == expectedIdempotencyKey.trim()) {
            values.remove(key)
        }
    }
}
