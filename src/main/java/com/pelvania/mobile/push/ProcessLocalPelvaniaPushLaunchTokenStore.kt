/*
 * Keeps push-notification launch tokens in an in-memory map that every public method guards with
 * one lock. A token normally moves from issue to reserve to consume, which removes it. Release
 * returns a reserved token to available, and matches checks a token without changing its state.
 * Expired records are dropped when a call touches them and in bulk on each issue. The revoke
 * methods remove records by token, identity, account, account and session, accounts other than
 * one, or all of them, and report how many were removed.
 */
package com.pelvania.mobile.push

class ProcessLocalPelvaniaPushLaunchTokenStore(
    private val tokenGenerator: () -> String = ::generatePelvaniaPushLaunchToken,
) : PelvaniaPushLaunchTokenStore {
    /**
     * Every public method synchronizes on this monitor, so a check and the map change that follows
     * it happen as one step.
     */
    private val lock = Any()
    /**
     * Keys are trimmed tokens. Because issue first removes older records for the same identity,
     * each identity has at most one token issued after that.
     */
    private val tokens = linkedMapOf<String, PelvaniaPushLaunchTokenRecord>()

    override fun issue(notificationIdentity: String, accountId: String?, sessionId: String?): String =
        synchronized(lock) {
            // A blank identity throws IllegalArgumentException before the map is touched.
            val identity = notificationIdentity.normalizeIdentity()
            val normalizedAccountId = accountId.normalizeAccountId()
            removeExpiredTokens()
            // Issuing again for an identity makes the token issued before it stop working.
            tokens.entries.removeIf { (_, record) -> record.identity == identity }

            // A blank generator result (normalized to null) or a token already in the map uses up
            // one of the 8 attempts.
            repeat(MAX_TOKEN_GENERATION_ATTEMPTS) {
                val token = tokenGenerator().normalizeToken()
                if (token != null && token !in tokens) {
                    tokens[token] = PelvaniaPushLaunchTokenRecord(
                        identity = identity,
                        accountId = normalizedAccountId,
                        state = PelvaniaPushLaunchTokenState.AVAILABLE,
                        issuedAtEpochMs = System.currentTimeMillis(),
                        sessionId = sessionId.normalizeSessionId(),
                    )
                    return@synchronized token
                }
            }

            // This throws IllegalStateException, but the purges above have already run by then.
            error("push launch token generator returned collisions")
        }

    /**
     * Apart from removing an expired record, this changes nothing. It ignores state, so a reserved
     * token can still match.
     */
    override fun matches(token: String, notificationIdentity: String, expectedSessionId: String?): Boolean = synchronized(lock) {
        val normalizedToken = token.normalizeToken() ?: return false
        val record = tokens[normalizedToken] ?: return false
        if (record.isExpired()) {
            tokens.remove(normalizedToken)
            return false
        }

        record.identity == notificationIdentity.normalizeIdentity() &&
            record.matchesSession(expectedSessionId)
    }

    override fun reserve(token: String, notificationIdentity: String, expectedSessionId: String?): Boolean =
        synchronized(lock) {
            val normalizedToken = token.normalizeToken() ?: return false
            val record = tokens[normalizedToken] ?: return false
            val normalizedIdentity = notificationIdentity.normalizeIdentity()

            // Only expiry removes the record here. A mismatched identity or session returns false
            // and leaves the token usable.
            if (
                record.identity != normalizedIdentity ||
                !record.matchesSession(expectedSessionId) ||
                record.isExpired()
            ) {
                if (record.isExpired()) tokens.remove(normalizedToken)
                return false
            }
            // Once a token is reserved, later reserve calls return false until release runs, so
            // only one caller wins it.
            if (record.state == PelvaniaPushLaunchTokenState.RESERVED) return false

            val now = System.currentTimeMillis()
            tokens[normalizedToken] = record.copy(
                state = PelvaniaPushLaunchTokenState.RESERVED,
                reservedAtEpochMs = now,
            )
            true
        }

    override fun consume(token: String, notificationIdentity: String, expectedSessionId: String?): Boolean =
        synchronized(lock) {
            val normalizedToken = token.normalizeToken() ?: return false
            val normalizedIdentity = notificationIdentity.normalizeIdentity()
            val record = tokens[normalizedToken] ?: return false
            if (
                record.identity != normalizedIdentity ||
                !record.matchesSession(expectedSessionId) ||
                record.isExpired()
            ) {
                if (record.isExpired()) tokens.remove(normalizedToken)
                return false
            }
            // Consume requires an earlier reserve. An AVAILABLE token returns false and stays in
            // the map.
            if (record.state != PelvaniaPushLaunchTokenState.RESERVED) return false
            tokens.remove(normalizedToken) != null
        }

    override fun release(token: String, notificationIdentity: String, expectedSessionId: String?): Boolean =
        synchronized(lock) {
            val normalizedToken = token.normalizeToken() ?: return false
            val record = tokens[normalizedToken] ?: return false
            if (
                record.identity != notificationIdentity.normalizeIdentity() ||
                !record.matchesSession(expectedSessionId) ||
                record.isExpired()
            ) {
                if (record.isExpired()) tokens.remove(normalizedToken)
                return false
            }
            // There is no state check, so releasing a token that is already available still
            // returns true.
            tokens[normalizedToken] = record.copy(
                state = PelvaniaPushLaunchTokenState.AVAILABLE,
                reservedAtEpochMs = 0L,
            )
            true
        }

    override fun revoke(token: String): Boolean = synchronized(lock) {
        // A blank token normalizes to null, and the call returns false.
        token.normalizeToken()?.let { tokens.remove(it) != null } == true
    }

    override fun revokeIdentity(notificationIdentity: String): Int = synchronized(lock) {
        // Unlike the account methods, a blank identity throws here instead of returning 0.
        val identity = notificationIdentity.normalizeIdentity()
        val before = tokens.size
        tokens.entries.removeIf { (_, record) -> record.identity == identity }
        // The removed count is the drop in map size. For example, 5 entries before and 3 after
        // gives 2.
        before - tokens.size
    }

    /**
     * Delegates to the durable variant and keeps only its removed count.
     */
    override fun revokeForAccount(accountId: String): Int = revokeForAccountDurably(accountId).removedCount

    override fun revokeForAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        // A blank account id removes nothing. Account ids match ignoring case, while tokens and
        // identities compare exactly.
        val normalizedAccountId = accountId.normalizeAccountId() ?: return PelvaniaPushLaunchTokenRevocation(0, true)
        val before = tokens.size
        tokens.entries.removeIf { (_, record) ->
            record.accountId.equals(normalizedAccountId, ignoreCase = true)
        }
        PelvaniaPushLaunchTokenRevocation(before - tokens.size, true)
    }

    override fun revokeForAccountSession(accountId: String, sessionId: String): Int =
        revokeForAccountSessionDurably(accountId, sessionId).removedCount

    override fun revokeForAccountSessionDurably(
        accountId: String,
        sessionId: String,
    ): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val normalizedAccountId = accountId.normalizeAccountId() ?: return PelvaniaPushLaunchTokenRevocation(0, true)
        val normalizedSessionId = sessionId.normalizeSessionId() ?: return PelvaniaPushLaunchTokenRevocation(0, true)
        val before = tokens.size
        // Records without a session also go. For example, account A with sessions s1, null and s2,
        // revoked for s1, loses the first two records.
        tokens.entries.removeIf { (_, record) ->
            record.accountId.equals(normalizedAccountId, ignoreCase = true) &&
                (record.sessionId == normalizedSessionId || record.sessionId == null)
        }
        PelvaniaPushLaunchTokenRevocation(before - tokens.size, true)
    }

    override fun revokeOutsideAccount(accountId: String): Int =
        revokeOutsideAccountDurably(accountId).removedCount

    override fun revokeOutsideAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val normalizedAccountId = accountId.normalizeAccountId() ?: return PelvaniaPushLaunchTokenRevocation(0, true)
        val before = tokens.size
        // A record with a null account id never equals the given id, so such records are removed
        // too.
        tokens.entries.removeIf { (_, record) ->
            !record.accountId.equals(normalizedAccountId, ignoreCase = true)
        }
        PelvaniaPushLaunchTokenRevocation(before - tokens.size, true)
    }

    override fun revokeAll(): Int = revokeAllDurably().removedCount

    override fun revokeAllDurably(): PelvaniaPushLaunchTokenRevocation = synchronized(lock) {
        val before = tokens.size
        // The count reported is the size taken before clearing.
        tokens.clear()
        PelvaniaPushLaunchTokenRevocation(before, true)
    }

    /**
     * Only issue calls this. The other methods drop an expired record only when they look it up.
     */
    private fun removeExpiredTokens() {
        tokens.entries.removeIf { (_, record) -> record.isExpired() }
    }

    private fun String.normalizeIdentity(): String =
        trim().ifEmpty { throw IllegalArgumentException("notification identity is required") }

    /**
     * Trimming turns a blank account id into null, which issue stores as no account.
     */
    private fun String?.normalizeAccountId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun String?.normalizeSessionId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Surrounding whitespace is ignored, so " abc " and "abc" name the same entry.
     */
    private fun String.normalizeToken(): String? = trim().takeIf { it.isNotEmpty() }

    companion object {
        private const val MAX_TOKEN_GENERATION_ATTEMPTS = 8
    }
}
