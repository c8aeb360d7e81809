/*
 * Declares storage keyed by logical intent id, where pending sends can be read (optionally by
 * spaceId), upserted, and cleared one at a time or all at once.
 */
package com.pelvania.mobile.companionprobe

interface CompanionProbeSendIntentStore {
    fun getOrCreate(logicalIntentId: String): String

    fun readPending(spaceId: String? = null): List<CompanionProbePendingSend>

    fun upsertPending(pending: CompanionProbePendingSend)

    fun clear(logicalIntentId: String)

    fun clearPending(logicalIntentId: String)

    fun clearAll()
}
