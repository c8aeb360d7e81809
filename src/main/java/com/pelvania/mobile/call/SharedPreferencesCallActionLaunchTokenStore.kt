/*
 * Persists one-time launch tokens for call actions in SharedPreferences, each bound to an action
 * identity and stored under a prefixed key as an encoded record of state, issue time and identity.
 * issue creates an AVAILABLE token and drops older ones for the same identity. reserve marks it
 * RESERVED for the matching identity, release sets it back to AVAILABLE, and consume deletes it
 * only once reserved, so a launch must reserve before it can consume. Expired records are deleted
 * when consume, reserve or release finds them, and swept during issue. Every token operation
 * synchronizes on callActionLaunchTokenStoreLock and writes with commit.
 */
package com.pelvania.mobile.call

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

class SharedPreferencesCallActionLaunchTokenStore(
    private val preferences: SharedPreferences,
    private val tokenGenerator: () -> String = ::generateCallActionLaunchToken,
) : CallActionLaunchTokenStore {
    override fun issue(actionIdentity: String): String = synchronized(callActionLaunchTokenStoreLock) {
        // A blank identity throws. The queued removals and the new token land in a single commit,
        // so they persist together or not at all.
        val identity = normalizeIdentity(actionIdentity)
        val now = System.currentTimeMillis()
        val editor = preferences.edit()

        // Drop earlier tokens of the same identity and any expired ones.
        preferences.all.forEach { (key, value) ->
            if (!key.startsWith(KEY_PREFIX)) return@forEach
            // Values under the prefix that do not decode are left in place, since record is null
            // for them.
            val record = decodeRecord(value as? String)
            if (record?.identity == identity || (record != null && record.isExpired(now))) {
                editor.remove(key)
            }
        }

        // Uniqueness is checked against committed values, so a token whose old key is queued for
        // removal above still counts as taken; after eight misses the call throws.
        repeat(MAX_TOKEN_GENERATION_ATTEMPTS) {
            // Generator output is trimmed, and a blank value counts as a failed attempt.
            val token = normalizeToken(tokenGenerator())
            if (
                token != null &&
                preferences.getString(storageKey(token), null) == null
            ) {
                if (!editor
                    .putString(
                        storageKey(token),
                        encodeRecord(
                            CallActionLaunchTokenRecord(
                                identity = identity,
                                state = CallActionLaunchTokenState.AVAILABLE,
                                issuedAtEpochMs = System.currentTimeMillis(),
                            ),
                        ),
                    )
                    .commit()
                ) {
                    throw IllegalStateException("call action token could not be persisted")
                }
                return token
            }
        }
        throw IllegalStateException("call action token generator returned collisions")
    }

    override fun consume(
        token: String,
        expectedIdentity: String?,
    ): Boolean = synchronized(callActionLaunchTokenStoreLock) {
        // Blank, unknown or undecodable tokens return false without writing anything.
        val normalizedToken = normalizeToken(token) ?: return false
        val storageKey = storageKey(normalizedToken)
        val record = decodeRecord(preferences.getString(storageKey, null)) ?: return false
        val normalizedExpectedIdentity = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() }
        // Expiry is checked before state, so an expired token is deleted whatever its state.
        if (record.isExpired()) {
            preferences.edit().remove(storageKey).commit()
            return false
        }
        // An AVAILABLE token cannot be consumed and stays stored.
        if (record.state != CallActionLaunchTokenState.RESERVED) return false

        // A null or blank expected identity never matches, so the token survives; on a match the
        // key is deleted and the commit result returned.
        if (normalizedExpectedIdentity != null && record.identity == normalizedExpectedIdentity) {
            return preferences.edit().remove(storageKey).commit()
        }
        return false
    }

    override fun reserve(
        token: String,
        expectedIdentity: String?,
    ): Boolean = synchronized(callActionLaunchTokenStoreLock) {
        val normalizedToken = normalizeToken(token) ?: return false
        // A missing identity fails before the record is read, so in that case no expired record is
        // deleted.
        val normalizedExpectedIdentity = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val storageKey = storageKey(normalizedToken)
        val record = decodeRecord(preferences.getString(storageKey, null)) ?: return false
        if (record.isExpired()) {
            preferences.edit().remove(storageKey).commit()
            return false
        }
        if (record.identity != normalizedExpectedIdentity) return false
        // Reserving twice fails, so only one reservation can hold a token at a time.
        if (record.state == CallActionLaunchTokenState.RESERVED) return false
        return preferences.edit()
            .putString(storageKey, encodeRecord(record.copy(state = CallActionLaunchTokenState.RESERVED)))
            .commit()
    }

    override fun release(
        token: String,
        expectedIdentity: String?,
    ): Boolean = synchronized(callActionLaunchTokenStoreLock) {
        val normalizedToken = normalizeToken(token) ?: return false
        val normalizedExpectedIdentity = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val storageKey = storageKey(normalizedToken)
        val record = decodeRecord(preferences.getString(storageKey, null)) ?: return false
        if (record.isExpired()) {
            preferences.edit().remove(storageKey).commit()
            return false
        }
        // State is not checked here, so releasing an AVAILABLE token rewrites it unchanged and
        // returns the commit result.
        if (record.identity != normalizedExpectedIdentity) return false
        return preferences.edit()
            .putString(storageKey, encodeRecord(record.copy(state = CallActionLaunchTokenState.AVAILABLE)))
            .commit()
    }

    /**
     * Returns zero both when nothing matched and when the removal failed to commit.
     */
    override fun revokeIdentity(actionIdentity: String): Int =
        revokeIdentityDurably(actionIdentity).removedCount

    override fun revokeIdentityDurably(actionIdentity: String): CallActionLaunchTokenRevocation =
        synchronized(callActionLaunchTokenStoreLock) {
        val identity = normalizeIdentity(actionIdentity)
        // Reserved, available and expired records of the identity are all removed; values that do
        // not decode are skipped.
        val removedKeys = preferences.all.keys.filter { key ->
            key.startsWith(KEY_PREFIX) &&
                decodeRecord(preferences.getString(key, null))?.identity == identity
        }
        // Having nothing to remove counts as durable.
        if (removedKeys.isEmpty()) return CallActionLaunchTokenRevocation(removedCount = 0, durable = true)
        val editor = preferences.edit()
        removedKeys.forEach(editor::remove)
        val committed = editor.commit()
        CallActionLaunchTokenRevocation(
            removedCount = if (committed) removedKeys.size else 0,
            durable = committed,
        )
    }

    companion object {
        private const val KEY_PREFIX = "pelvania_call_action_launch_token:"
        private const val MAX_TOKEN_GENERATION_ATTEMPTS = 8

        /**
         * The preferences come from the application context rather than the passed one.
         */
        fun fromContext(context: android.content.Context): SharedPreferencesCallActionLaunchTokenStore =
            SharedPreferencesCallActionLaunchTokenStore(
                context.applicationContext.getSharedPreferences(
                    "pelvania_call_action_launch_tokens",
                    Context.MODE_PRIVATE,
                ),
            )

        private fun storageKey(token: String): String = "$KEY_PREFIX$token"

        private fun normalizeIdentity(value: String): String =
            value.trim().takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("call action identity is required")

        private fun normalizeToken(value: String): String? =
            value.trim().takeIf { it.isNotEmpty() }

        /**
         * Identity "ab" encodes to YWI, so an AVAILABLE record issued at 1000 ms becomes v2,
         * AVAILABLE, 1000 and YWI joined by the separator.
         */
        private fun encodeRecord(record: CallActionLaunchTokenRecord): String {
            val identity = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(record.identity.toByteArray(Charsets.UTF_8))
            return listOf(
                "v2",
                record.state.name,
                record.issuedAtEpochMs.toString(),
                identity,
            ).joinToString(FIELD_SEPARATOR.toString())
        }

        private fun decodeRecord(raw: String?): CallActionLaunchTokenRecord? {
            if (raw.isNullOrBlank()) return null
            // limit = 4 keeps any further separators inside the identity field.
            val parts = raw.split(FIELD_SEPARATOR, limit = 4)
            // A wrong tag or field count reads as absent, which callers treat as an unknown token.
            if (parts.size != 4 || parts[0] != "v2") return null
            // An unknown state name, bad Base64, a blank identity or a non-numeric time also give
            // null instead of throwing.
            val state = runCatching { CallActionLaunchTokenState.valueOf(parts[1]) }.getOrNull()
                ?: return null
            val identity = runCatching {
                String(Base64.getUrlDecoder().decode(parts[3]), Charsets.UTF_8)
            }.getOrNull()?.takeIf(String::isNotBlank) ?: return null
            return CallActionLaunchTokenRecord(
                identity = identity,
                state = state,
                issuedAtEpochMs = parts[2].toLongOrNull() ?: return null,
            )
        }

        /**
         * A control character that cannot occur in state names, digits or Base64 URL text, so
         * splitting on it is unambiguous.
         */
        private const val FIELD_SEPARATOR = '\u001F'
    }
}
