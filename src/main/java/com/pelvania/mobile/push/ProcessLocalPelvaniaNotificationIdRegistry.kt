/*
 * Maps identity strings to Android notification ids for this process. A two-way map guarded by one
 * lock makes repeat lookups of the same trimmed identity return the same id. New ids come from a
 * cursor that wraps within the range and skips mapped ids. No mapping is removed here, so a full
 * range raises an error.
 */
package com.pelvania.mobile.push

class ProcessLocalPelvaniaNotificationIdRegistry : PelvaniaNotificationIdRegistry {
    private val lock = Any()
    private val identityToId = linkedMapOf<String, Int>()
    private val idToIdentity = linkedMapOf<Int, String>()
    private var nextId = MIN_NOTIFICATION_ID

    override fun idFor(identity: String): Int = synchronized(lock) {
        val normalized = normalize(identity)
        identityToId[normalized] ?: allocate(normalized)
    }

    /**
     * Never allocates; like idFor, it fails the require check on a blank identity.
     */
    override fun find(identity: String): Int? = synchronized(lock) {
        identityToId[normalize(identity)]
    }

    private fun allocate(identity: String): Int {
        val allocated = nextFreeId()
        identityToId[identity] = allocated
        idToIdentity[allocated] = identity
        // Example: after allocating 2_000_000_000 the next search starts at 200_000.
        nextId = nextCandidate(allocated)
        return allocated
    }

    private fun nextFreeId(): Int {
        var candidate = nextId
        repeat(MAX_NOTIFICATION_ID - MIN_NOTIFICATION_ID + 1) {
            if (candidate !in idToIdentity) return candidate
            candidate = nextCandidate(candidate)
        }
        error("Android notification id registry is exhausted")
    }

    private fun nextCandidate(current: Int): Int =
        if (current >= MAX_NOTIFICATION_ID) MIN_NOTIFICATION_ID else current + 1

    companion object {
        private const val MIN_NOTIFICATION_ID = 200_000
        private const val MAX_NOTIFICATION_ID = 2_000_000_000

        private fun normalize(identity: String): String {
            val normalized = identity.trim()
            require(normalized.isNotEmpty()) { "notification identity is required" }
            return normalized
        }
    }
}
