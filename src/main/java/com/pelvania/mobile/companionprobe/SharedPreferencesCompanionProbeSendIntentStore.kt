/*
 * Stores, per logical intent id, a durable idempotency identity and an optional pending-send
 * record in SharedPreferences, with keys built from a SHA-256 hex digest of the trimmed id.
 * getOrCreate mints a random identity on first use and returns the stored one afterwards.
 * upsertPending writes each record field under its own key and adds the digest to an index set,
 * and readPending walks that index to rebuild the records. The shared lock guards the index
 * read-modify-write and the check-then-create; clear and clearAll run without it. Every write uses
 * commit and throws IllegalStateException when commit reports failure.
 */
package com.pelvania.mobile.companionprobe

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

class SharedPreferencesCompanionProbeSendIntentStore(
    private val preferences: SharedPreferences,
) : CompanionProbeSendIntentStore {
    /**
     * Only serializes callers of this instance; a second store over the same preferences file
     * would not share it.
     */
    private val lock = Any()

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_companion_probe"
        private const val KEY_PREFIX = "send_intent_v1_"
        private const val PENDING_PREFIX = "pending_send_v1_"
        private const val PENDING_INDEX_KEY = "pending_send_v1_index"
        // Must name every field suffix written by upsertPending, since clearPending removes only
        // these keys and anything unlisted would be left behind.
        private val PENDING_FIELDS = listOf(
            "logicalIntentId",
            "candidateId",
            "spaceId",
            "threadId",
            "idempotencyKey",
            "retryDeadlineAt",
            "nextAttemptAt",
            "attemptCount",
            "sendIntentId",
            "status",
            "lastFailureCode",
        )

        fun fromContext(context: Context): SharedPreferencesCompanionProbeSendIntentStore {
            return SharedPreferencesCompanionProbeSendIntentStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            )
        }
    }

    override fun getOrCreate(logicalIntentId: String): String {
        val normalized = logicalIntentId.trim()
        require(normalized.isNotEmpty()) { "Probe logical intent id is required." }
        val key = keyFor(normalized)
        synchronized(lock) {
            // A stored blank value counts as absent, so a fresh identity replaces it.
            val existing = preferences.getString(key, null)?.trim().orEmpty()
            if (existing.isNotEmpty()) {
                return existing
            }
            val created = "android-probe-${UUID.randomUUID()}"
            // commit blocks until written, so a caller never receives an identity that failed to
            // persist.
            check(preferences.edit().putString(key, created).commit()) {
                "Unable to durably persist Companion Probe idempotency identity."
            }
            return created
        }
    }

    override fun upsertPending(pending: CompanionProbePendingSend) {
        val normalized = pending.normalized()
        val digest = digestFor(normalized.logicalIntentId)
        synchronized(lock) {
            // The set returned by getStringSet must not be modified in place, so it is copied
            // before the digest is added.
            val pendingIndex = preferences.getStringSet(PENDING_INDEX_KEY, emptySet())
                .orEmpty()
                .toMutableSet()
            pendingIndex.add(digest)
            // Index and all fields go in one editor, so they are committed together. A null value,
            // such as a null status, removes that key instead of keeping an older value.
            val edited = preferences.edit()
                .putStringSet(PENDING_INDEX_KEY, pendingIndex)
                .putString(pendingKey(digest, "logicalIntentId"), normalized.logicalIntentId)
                .putString(pendingKey(digest, "candidateId"), normalized.candidateId)
                .putString(pendingKey(digest, "spaceId"), normalized.spaceId)
                .putString(pendingKey(digest, "threadId"), normalized.threadId)
                .putString(pendingKey(digest, "idempotencyKey"), normalized.idempotencyKey)
                .putString(pendingKey(digest, "retryDeadlineAt"), normalized.retryDeadlineAtEpochMs.toString())
                .putString(pendingKey(digest, "nextAttemptAt"), normalized.nextAttemptAtEpochMs.toString())
                .putString(pendingKey(digest, "attemptCount"), normalized.attemptCount.toString())
                .putString(pendingKey(digest, "sendIntentId"), normalized.sendIntentId)
                .putString(pendingKey(digest, "status"), normalized.status?.name)
                .putString(pendingKey(digest, "lastFailureCode"), normalized.lastFailureCode)
            check(edited.commit()) { "Unable to durably persist Companion Probe pending send." }
        }
    }

    override fun readPending(spaceId: String?): List<CompanionProbePendingSend> {
        // A null or blank spaceId disables the space filter and returns every space.
        val normalizedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            return preferences.getStringSet(PENDING_INDEX_KEY, emptySet())
                .orEmpty()
                .mapNotNull(::readPendingByDigest)
                .filter { normalizedSpaceId == null || it.spaceId == normalizedSpaceId }
                .sortedWith(compareBy<CompanionProbePendingSend> { it.nextAttemptAtEpochMs }.thenBy { it.logicalIntentId })
        }
    }

    override fun clearPending(logicalIntentId: String) {
        val normalized = logicalIntentId.trim()
        if (normalized.isEmpty()) {
            return
        }
        val digest = digestFor(normalized)
        synchronized(lock) {
            val pendingIndex = preferences.getStringSet(PENDING_INDEX_KEY, emptySet())
                .orEmpty()
                .toMutableSet()
            // Removing an absent digest is harmless; the field keys are still removed and
            // committed.
            pendingIndex.remove(digest)
            val edited = preferences.edit()
                .putStringSet(PENDING_INDEX_KEY, pendingIndex)
            PENDING_FIELDS.forEach { field ->
                edited.remove(pendingKey(digest, field))
            }
            check(edited.commit()) { "Unable to clear Companion Probe pending send." }
        }
    }

    override fun clear(logicalIntentId: String) {
        val normalized = logicalIntentId.trim()
        if (normalized.isEmpty()) {
            return
        }
        // Only the identity key is removed; any pending record for the same id stays until
        // clearPending.
        check(preferences.edit().remove(keyFor(normalized)).commit()) {
            "Unable to clear Companion Probe idempotency identity."
        }
    }

    override fun clearAll() {
        val edited = preferences.edit()
        // Scans every key in the file, so identity and pending keys are removed even for digests
        // missing from the index.
        preferences.all.keys
            .filter { it.startsWith(KEY_PREFIX) || it.startsWith(PENDING_PREFIX) }
            .forEach(edited::remove)
        edited.remove(PENDING_INDEX_KEY)
        check(edited.commit()) { "Unable to clear Companion Probe send intents." }
    }

    private fun keyFor(logicalIntentId: String): String {
        return KEY_PREFIX + digestFor(logicalIntentId)
    }

    private fun digestFor(value: String): String {
        // Formatting each signed byte with %02x gives two lowercase hex characters, so the digest
        // is always 64 characters long.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun pendingKey(digest: String, field: String): String {
        // The field key has the form pending_send_v1_<digest>_status.
        return "$PENDING_PREFIX${digest}_$field"
    }

    // Returns null when any required field is missing or unparsable.
    private fun readPendingByDigest(digest: String): CompanionProbePendingSend? {
        fun read(field: String): String? {
            // Whitespace-only values read as null, the same as a missing key.
            return preferences.getString(pendingKey(digest, field), null)?.trim()?.takeIf { it.isNotEmpty() }
        }

        fun readLong(field: String): Long? {
            return read(field)?.toLongOrNull()
        }

        return CompanionProbePendingSend(
            logicalIntentId = read("logicalIntentId") ?: return null,
            candidateId = read("candidateId") ?: return null,
            spaceId = read("spaceId") ?: return null,
            threadId = read("threadId"),
            idempotencyKey = read("idempotencyKey") ?: return null,
            retryDeadlineAtEpochMs = readLong("retryDeadlineAt") ?: return null,
            nextAttemptAtEpochMs = readLong("nextAttemptAt") ?: return null,
            attemptCount = (readLong("attemptCount") ?: 0L).coerceIn(0L, 100L).toInt(),
            sendIntentId = read("sendIntentId"),
            status = read("status")?.let { name -> CompanionProbeSendIntentStatus.entries.firstOrNull { it.name == name } },
            lastFailureCode = read("lastFailureCode"),
        )
    }
}
