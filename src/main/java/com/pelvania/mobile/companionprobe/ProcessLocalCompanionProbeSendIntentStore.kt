/*
 * Keeps Companion Probe send intents in memory for one store instance, keyed by trimmed logical
 * intent id. One map holds the generated send id for each intent, and the other holds pending
 * sends for retry. Every method is synchronized on the instance, so the two maps are only read or
 * changed under one lock. Nothing is persisted beyond the instance.
 */
package com.pelvania.mobile.companionprobe

import java.util.UUID

class ProcessLocalCompanionProbeSendIntentStore : CompanionProbeSendIntentStore {
    private val values: MutableMap<String, String> = LinkedHashMap()

    private val pendingValues: MutableMap<String, CompanionProbePendingSend> = LinkedHashMap()

    @Synchronized
    override fun getOrCreate(
        logicalIntentId: String,
    ): String {
        val normalizedLogicalIntentId = logicalIntentId.trim()

        require(normalizedLogicalIntentId.isNotEmpty()) {
            "Probe logical intent id is required."
        }

        // Repeated calls return the same id until clear removes it. For example, "a" and " a "
        // share one "android-probe-" UUID.
        return values.getOrPut(normalizedLogicalIntentId) {
            "android-probe-${UUID.randomUUID()}"
        }
    }

    @Synchronized
    override fun clear(
        logicalIntentId: String,
    ) {
        values.remove(logicalIntentId.trim())
    }

    @Synchronized
    override fun upsertPending(
        pending: CompanionProbePendingSend,
    ) {
        // Keyed by the trimmed id, so a later upsert for the same intent replaces the earlier one.
        // The stored object still carries its untrimmed id.
        pendingValues[
            pending.logicalIntentId.trim().requiredProbeStoreValue("logicalIntentId"),
        ] = pending
    }

    @Synchronized
    override fun readPending(
        spaceId: String?,
    ): List<CompanionProbePendingSend> {
        // A null or blank spaceId means no filter. Otherwise the value is compared exactly against
        // each pending spaceId, which is not trimmed.
        val normalizedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() }

        return pendingValues.values
            .filter { pending ->
                normalizedSpaceId == null || pending.spaceId == normalizedSpaceId
            }
            .sortedWith(
                compareBy<CompanionProbePendingSend> { it.nextAttemptAtEpochMs }
                    .thenBy { it.logicalIntentId },
            )
    }

    @Synchronized
    override fun clearPending(
        logicalIntentId: String,
    ) {
        pendingValues.remove(logicalIntentId.trim())
    }

    @Synchronized
    override fun clearAll() {
        values.clear()
        pendingValues.clear()
    }
}
