/*
 * Keeps one unpair attempt per account in private SharedPreferences, as five keys sharing a prefix
 * derived from the hashed account id. save normalizes before writing, and read deletes any
 * incomplete or mismatched record rather than returning it. clear removes the record only when its
 * idempotency key matches. Each write commits synchronously and throws IllegalStateException if
 * the commit fails, and one lock serializes these operations on an instance.
 */
package com.pelvania.mobile.binding

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

internal class SharedPreferencesRelationshipUnpairAttemptStore(
    private val preferences: SharedPreferences,
) : RelationshipUnpairAttemptStore {
    private val lock = Any()

    override fun read(accountId: String): RelationshipUnpairAttempt? {
        val trimmedAccountId = accountId.trim()
        // A blank id gives null without touching storage.
        if (trimmedAccountId.isEmpty()) return null
        synchronized(lock) {
            val prefix = preferencePrefix(trimmedAccountId)
            // Missing keys become empty strings, so a partial record fails validation below.
            val attempt =
                RelationshipUnpairAttempt(
                    accountId = preferences.getString("${prefix}account", null).orEmpty(),
                    relationshipSpaceId = preferences.getString("${prefix}space", null).orEmpty(),
                    relationshipLifecycleEpoch = preferences.getString("${prefix}epoch", null).orEmpty(),
                    idempotencyKey = preferences.getString("${prefix}idempotency", null).orEmpty(),
                    relationshipBoundAt = preferences.getString("${prefix}boundAt", null),
                )
            // This also runs when nothing is stored: the empty record is invalid, the removal of
            // absent keys is committed, and null is returned.
            if (!attempt.isValidFor(trimmedAccountId)) {
                check(clearStored(prefix).commit()) { "无法清除无效的关系解除恢复状态，请重试。" }
                return null
            }
            return attempt
        }
    }

    override fun save(attempt: RelationshipUnpairAttempt) {
        // Blank required fields throw IllegalArgumentException here, before anything is written;
        // the prefix comes from the trimmed id, matching read and clear.
        val normalized = attempt.normalized()
        val prefix = preferencePrefix(normalized.accountId)
        synchronized(lock) {
            // A null relationshipBoundAt passed to putString removes that key, so an earlier bound
            // time does not survive.
            check(
                preferences
                    .edit()
                    .putString("${prefix}account", normalized.accountId)
                    .putString("${prefix}space", normalized.relationshipSpaceId)
                    .putString("${prefix}epoch", normalized.relationshipLifecycleEpoch)
                    .putString("${prefix}idempotency", normalized.idempotencyKey)
                    .putString("${prefix}boundAt", normalized.relationshipBoundAt)
                    .commit(),
            ) {
                "无法保存关系解除恢复状态，请重试。"
            }
        }
    }

    override fun clear(
        accountId: String,
        expectedIdempotencyKey: String,
    ) {
        val trimmedAccountId = accountId.trim()
        if (trimmedAccountId.isEmpty()) return
        synchronized(lock) {
            val prefix = preferencePrefix(trimmedAccountId)
            // A missing key gives null, which never equals the trimmed expected key, so clearing
            // an absent record does nothing.
            val current = preferences.getString("${prefix}idempotency", null)?.trim()
            // Only clear the stored attempt that matches the expected idempotency key.
            if (current == expectedIdempotencyKey.trim()) {
                check(clearStored(prefix).commit()) { "无法清除关系解除恢复状态，请重试。" }
            }
        }
    }

    /**
     * Returns an uncommitted editor; callers must commit it and check the result.
     */
    private fun clearStored(prefix: String): SharedPreferences.Editor =
        preferences
            .edit()
            .remove("${prefix}account")
            .remove("${prefix}space")
            .remove("${prefix}epoch")
            .remove("${prefix}idempotency")
            .remove("${prefix}boundAt")

    companion object {
        private const val PREFERENCES_NAME = "pelvania_relationship_unpair_attempt"
        private const val KEY_PREFIX = "relationship_unpair_attempt_"

        fun fromContext(context: Context): SharedPreferencesRelationshipUnpairAttemptStore =
            SharedPreferencesRelationshipUnpairAttemptStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            )

        // Keys are derived from a SHA-256 hex digest of the account id.
        private fun preferencePrefix(accountId: String): String {
            // Example: any id gives relationship_unpair_attempt_ followed by 64 hex characters (32
            // digest bytes, two each) and a trailing underscore.
            val digest = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(Charsets.UTF_8))
            // %02x prints each byte, including negative ones, as exactly two lowercase hex digits.
            val readableDigest = digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
            return "$KEY_PREFIX${readableDigest}_"
        }
    }
}
