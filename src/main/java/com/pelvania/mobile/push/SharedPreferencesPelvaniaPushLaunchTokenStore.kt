/*
 * Stores one-time push launch tokens in SharedPreferences, one entry per token under a prefixed
 * key, with each record serialized as separator-joined text. A token is issued AVAILABLE, moved to
 * RESERVED by reserve, and deleted by consume only once reserved; release returns it to AVAILABLE.
 * The revoke methods delete entries one at a time or in bulk by identity, account, session or all.
 * Before acting, reserve, consume and release compare the stored identity and session, and those
 * three plus matches delete a record they find expired. Every token operation runs under the lock
 * and writes with commit, so a false or zero result can mean the write never reached storage.
 */
package com.pelvania.mobile.push

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * tokenGenerator is injectable; issue trims its output and tries again when the result is blank or
 * already stored.
 */
class SharedPreferencesPelvaniaPushLaunchTokenStore(
    private val preferences: SharedPreferences,
    private val tokenGenerator: () -> String = ::generatePelvaniaPushLaunchToken,
) : PelvaniaPushLaunchTokenStore {
    /**
     * Each token operation synchronizes on this object, so its read, check and write steps do not
     * interleave with other calls holding the same lock.
     */
    private val lock = pelvaniaPushLaunchTokenStoreLock

    override fun issue(
        notificationIdentity: String,
        accountId: String?,
        sessionId: String?,
    ): String = synchronized(lock) {
        val normalizedIdentity = normalizeIdentity(notificationIdentity)
        val normalizedAccountId = normalizeAccountId(accountId)
        val issuedAt = System.currentTimeMillis()
        val editor = preferences.edit()
        // Stages removal of every stored record with the same normalized identity, so a new token
        // replaces earlier ones for that identity. The removals stay in the editor and only take
        // effect with the commit below. Values that are not Strings decode to null and are kept.
        preferences.all.forEach { (key, rawRecord) ->
            val record = decodeRecord(rawRecord as? String)
            if (key.startsWith(KEY_PREFIX) && record?.identity == normalizedIdentity) {
                editor.remove(key)
            }
        }
        // Up to eight attempts are made. A generator result that trims to empty is skipped, and so
        // is a token whose key already exists in committed storage. A token staged for removal
        // above is still in preferences, so it also counts as a collision.
        repeat(MAX_TOKEN_GENERATION_ATTEMPTS) {
            val token = normalizeToken(tokenGenerator()) ?: return@repeat
            if (preferences.getString(storageKey(token), null) != null) return@repeat
            // The new entry and the staged removals go out in a single commit. If that commit
            // fails, the method throws rather than return a token that was never stored.
            val committed = editor
                .putString(
                    storageKey(token),
                    encodeRecord(
                        PelvaniaPushLaunchTokenRecord(
                            identity = normalizedIdentity,
                            accountId = normalizedAccountId,
                            state = PelvaniaPushLaunchTokenState.AVAILABLE,
                            issuedAtEpochMs = issuedAt,
                            sessionId = normalizeSessionId(sessionId),
                        ),
                    ),
                )
                .commit()
            if (!committed) {
                throw IllegalStateException("push launch token could not be persisted")
            }
            return@synchronized token
        }
        // Reached after eight skipped attempts. The staged removals are never committed, so
        // earlier tokens for the identity survive.
        throw IllegalStateException("push launch token generator returned collisions")
    }

    override fun matches(
        token: String,
        notificationIdentity: String,
        expectedSessionId: String?,
    ): Boolean = synchronized(lock) {
        // A token that trims to empty, or one with no decodable record, gives false without
        // touching storage.
        val normalizedToken = normalizeToken(token) ?: return@synchronized false
        val record = readRecord(normalizedToken) ?: return@synchronized false
        if (record.isExpired()) {
            preferences.edit().remove(storageKey(normalizedToken)).commit()
            false
        } else {
            // The identity is normalized only here, so a blank identity throws only when the token
            // exists and has not expired.
            record.identity == normalizeIdentity(notificationIdentity) &&
                record.matchesSession(expectedSessionId)
        }
    }

    override fun reserve(
        token: String,
        notificationIdentity: String,
        expectedSessionId: String?,
    ): Boolean = synchronized(lock) {
        val normalizedToken = normalizeToken(token) ?: return@synchronized false
        val record = readRecord(normalizedToken) ?: return@synchronized false
        val expired = record.isExpired()
        // A mismatched identity, a mismatched session and expiry all return false, but only expiry
        // deletes the record.
        if (
            record.identity != normalizeIdentity(notificationIdentity) ||
            !record.matchesSession(expectedSessionId) ||
            expired
        ) {
            if (expired) preferences.edit().remove(storageKey(normalizedToken)).commit()
            return@synchronized false
        }
        // A token that is already reserved cannot be reserved again, so only one caller wins the
        // step between reserve and consume or release.
        if (record.state == PelvaniaPushLaunchTokenState.RESERVED) return@synchronized false
        val reservedAt = System.currentTimeMillis()
        // Returns commit's result, so false can also mean the RESERVED state was not persisted.
        preferences.edit()
            .putString(
                storageKey(normalizedToken),
                encodeRecord(
                    record.copy(
                        state = PelvaniaPushLaunchTokenState.RESERVED,
                        reservedAtEpochMs = reservedAt,
                    ),
                ),
            )
            .commit()
    }

    override fun consume(
        token: String,
        notificationIdentity: String,
        expectedSessionId: String?,
    ): Boolean = synchronized(lock) {
        val normalizedToken = normalizeToken(token) ?: return@synchronized false
        val record = readRecord(normalizedToken) ?: return@synchronized false
        val expired = record.isExpired()
        if (
            record.identity != normalizeIdentity(notificationIdentity) ||
            !record.matchesSession(expectedSessionId) ||
            expired
        ) {
            if (expired) preferences.edit().remove(storageKey(normalizedToken)).commit()
            return@synchronized false
        }
        // An AVAILABLE token returns false and stays stored, so callers must reserve before
        // consuming.
        if (record.state != PelvaniaPushLaunchTokenState.RESERVED) return@synchronized false
        preferences.edit().remove(storageKey(normalizedToken)).commit()
    }

    override fun release(
        token: String,
        notificationIdentity: String,
        expectedSessionId: String?,
    ): Boolean = synchronized(lock) {
        val normalizedToken = normalizeToken(token) ?: return@synchronized false
        val record = readRecord(normalizedToken) ?: return@synchronized false
        val expired = record.isExpired()
        if (
            record.identity != normalizeIdentity(notificationIdentity) ||
            !record.matchesSession(expectedSessionId) ||
            expired
        ) {
            if (expired) preferences.edit().remove(storageKey(normalizedToken)).commit()
            return@synchronized false
        }
        // There is no state check: releasing an AVAILABLE token rewrites it unchanged except for
        // reservedAtEpochMs, which is reset to 0.
        preferences.edit()
            .putString(
                storageKey(normalizedToken),
                encodeRecord(
                    record.copy(
                        state = PelvaniaPushLaunchTokenState.AVAILABLE,
                        reservedAtEpochMs = 0L,
                    ),
                ),
            )
            .commit()
    }

    override fun revoke(token: String): Boolean = synchronized(lock) {
        val normalizedToken = normalizeToken(token) ?: return@synchronized false
        preferences.edit().remove(storageKey(normalizedToken)).commit()
    }

    /**
     * Matches the trimmed identity exactly, including case, unlike the account methods. Returns
     * the number of keys removed, or 0 when the commit fails.
     */
    override fun revokeIdentity(notificationIdentity: String): Int = synchronized(lock) {
        val normalizedIdentity = normalizeIdentity(notificationIdentity)
        val keysToRemove = preferences.all.keys.filter { key ->
            key.startsWith(KEY_PREFIX) &&
                decodeRecord(preferences.getString(key, null))?.identity == normalizedIdentity
        }
        if (keysToRemove.isEmpty()) return@synchronized 0
        val editor = preferences.edit()
        keysToRemove.forEach { key -> editor.remove(key) }
        if (editor.commit()) keysToRemove.size else 0
    }

    /**
     * Both an unknown or blank account and a failed commit give 0 here; only the durable variant
     * tells them apart.
     */
    override fun revokeForAccount(accountId: String): Int =
        revokeForAccountDurably(accountId).removedCount

    /**
     * A blank account id or an account with no tokens reports zero removed and durable true.
     * durable is false only when committing actual removals failed. Account ids compare
     * case-insensitively, and records without an account never match.
     */
    override fun revokeForAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val normalizedAccountId = normalizeAccountId(accountId)
            ?: return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        val keysToRemove = preferences.all.keys.filter { key ->
            key.startsWith(KEY_PREFIX) &&
                decodeRecord(preferences.getString(key, null))
                    ?.accountId
                    ?.equals(normalizedAccountId, ignoreCase = true) == true
        }
        if (keysToRemove.isEmpty()) {
            return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        }
        val editor = preferences.edit()
        keysToRemove.forEach { key -> editor.remove(key) }
        val committed = editor.commit()
        PelvaniaPushLaunchTokenRevocation(
            removedCount = if (committed) keysToRemove.size else 0,
            durable = committed,
        )
    }

    override fun revokeForAccountSession(accountId: String, sessionId: String): Int =
        revokeForAccountSessionDurably(accountId, sessionId).removedCount

    /**
     * A blank account or session id removes nothing. The account id compares case-insensitively,
     * but the session id must match exactly.
     */
    override fun revokeForAccountSessionDurably(
        accountId: String,
        sessionId: String,
    ): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val normalizedAccountId = normalizeAccountId(accountId)
            ?: return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        val normalizedSessionId = normalizeSessionId(sessionId)
            ?: return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        // Tokens issued without a session belong to every session of the account.
        val keysToRemove = preferences.all.keys.filter { key ->
            key.startsWith(KEY_PREFIX) &&
                preferences.getString(key, null)
                    ?.let(::decodeRecord)
                    ?.let { record ->
                        record.accountId.equals(normalizedAccountId, ignoreCase = true) &&
                            (record.sessionId == normalizedSessionId || record.sessionId == null)
                    } == true
        }
        if (keysToRemove.isEmpty()) {
            return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        }
        val editor = preferences.edit()
        keysToRemove.forEach { key -> editor.remove(key) }
        val committed = editor.commit()
        PelvaniaPushLaunchTokenRevocation(
            removedCount = if (committed) keysToRemove.size else 0,
            durable = committed,
        )
    }

    override fun revokeOutsideAccount(accountId: String): Int =
        revokeOutsideAccountDurably(accountId).removedCount

    override fun revokeOutsideAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val normalizedAccountId = normalizeAccountId(accountId)
            ?: return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        // Keeps only the given account's records. Entries that fail to decode are removed, and so
        // are records with no account id, because a null accountId never equals the non-null
        // target.
        val keysToRemove = preferences.all.keys.filter { key ->
            if (!key.startsWith(KEY_PREFIX)) return@filter false
            val record = decodeRecord(preferences.getString(key, null))
            record == null || !record.accountId.equals(normalizedAccountId, ignoreCase = true)
        }
        if (keysToRemove.isEmpty()) {
            return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        }
        val editor = preferences.edit()
        keysToRemove.forEach { key -> editor.remove(key) }
        val committed = editor.commit()
        PelvaniaPushLaunchTokenRevocation(
            removedCount = if (committed) keysToRemove.size else 0,
            durable = committed,
        )
    }

    override fun revokeAll(): Int = revokeAllDurably().removedCount

    override fun revokeAllDurably(): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        // Removes every prefixed key whatever its value, including undecodable ones. Keys outside
        // the prefix in the same file are left alone.
        val keysToRemove = preferences.all.keys.filter { key -> key.startsWith(KEY_PREFIX) }
        if (keysToRemove.isEmpty()) {
            return@synchronized PelvaniaPushLaunchTokenRevocation(0, durable = true)
        }
        val editor = preferences.edit()
        keysToRemove.forEach { key -> editor.remove(key) }
        val committed = editor.commit()
        PelvaniaPushLaunchTokenRevocation(
            removedCount = if (committed) keysToRemove.size else 0,
            durable = committed,
        )
    }

    /**
     * Returns null both for a missing key and for a value that fails decodeRecord, so callers
     * treat the two the same way.
     */
    private fun readRecord(token: String): PelvaniaPushLaunchTokenRecord? =
        decodeRecord(preferences.getString(storageKey(token), null))

    companion object {
        private const val KEY_PREFIX = "pelvania_push_launch_token:"
        private const val MAX_TOKEN_GENERATION_ATTEMPTS = 8

        // Uses the application context, so the store does not keep the caller's Context alive. The
        // tokens live in their own private preferences file.
        fun fromContext(context: Context): SharedPreferencesPelvaniaPushLaunchTokenStore =
            SharedPreferencesPelvaniaPushLaunchTokenStore(
                context.applicationContext.getSharedPreferences(
                    "pelvania_push_launch_tokens",
                    Context.MODE_PRIVATE,
                ),
            )

        // For example, token "abc" is stored under "pelvania_push_launch_token:abc".
        private fun storageKey(token: String): String = "$KEY_PREFIX$token"

        // A blank identity raises IllegalArgumentException, which propagates out of every method
        // that normalizes one.
        private fun normalizeIdentity(value: String): String =
            value.trim().ifEmpty { throw IllegalArgumentException("notification identity is required") }

        // Blank input becomes null. The account revoke methods treat null as nothing to remove,
        // and encodeRecord writes it as an empty field.
        private fun normalizeAccountId(value: String?): String? =
            value?.trim()?.ifEmpty { null }

        private fun normalizeSessionId(value: String?): String? =
            value?.trim()?.ifEmpty { null }

        // Fields: version, state, issued at, reserved at, account id, Base64 identity, session id.
        private fun encodeRecord(record: PelvaniaPushLaunchTokenRecord): String {
            // The identity is Base64url-encoded without padding, so any character in it, the
            // separator included, survives the round trip. For example, identity "n" is stored as
            // "bg". A null account or session becomes an empty field, so the joined string always
            // has seven fields.
            val encodedIdentity = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(record.identity.toByteArray(Charsets.UTF_8))
            return listOf(
                "v2",
                record.state.name,
                record.issuedAtEpochMs.toString(),
                record.reservedAtEpochMs.toString(),
                record.accountId.orEmpty(),
                encodedIdentity,
                record.sessionId.orEmpty(),
            ).joinToString(RECORD_SEPARATOR)
        }

        private fun decodeRecord(raw: String?): PelvaniaPushLaunchTokenRecord? {
            if (raw.isNullOrBlank()) return null
            // With limit 7, any separators after the sixth stay inside the session field. Six
            // fields are also accepted and decode with a null session.
            val tokens = raw.split(RECORD_SEPARATOR, limit = 7)
            if (tokens.size !in 6..7 || tokens[0] != "v2") return null
            // Any malformed part rejects the whole record: a wrong version tag, an undecodable or
            // blank identity, an unknown state name or a non-numeric timestamp. Callers then treat
            // the token as absent.
            val identity = runCatching {
                String(Base64.getUrlDecoder().decode(tokens[5]), Charsets.UTF_8)
            }.getOrNull()?.takeIf(String::isNotBlank) ?: return null
            val state = runCatching { PelvaniaPushLaunchTokenState.valueOf(tokens[1]) }
                .getOrNull()
                ?: return null
            return PelvaniaPushLaunchTokenRecord(
                identity = identity,
                accountId = tokens[4].takeIf(String::isNotBlank),
                state = state,
                issuedAtEpochMs = tokens[2].toLongOrNull() ?: return null,
                reservedAtEpochMs = tokens[3].toLongOrNull() ?: return null,
                sessionId = tokens.getOrNull(6)?.takeIf(String::isNotBlank),
            )
        }

        // Only surrounding whitespace is removed; otherwise the token goes into the storage key as
        // given.
        private fun normalizeToken(value: String): String? =
            value.trim().ifEmpty { null }

        private const val RECORD_SEPARATOR = "\u001F"
    }
}
