/*
 * Keeps call-action launch tokens in an in-memory map guarded by one lock, so they last only as
 * long as the process. A token is issued AVAILABLE for a trimmed identity, reserve moves it to
 * RESERVED, release returns it to AVAILABLE, and consume deletes a reserved token. Each of these
 * checks requires the caller's identity to match. Expired records are dropped when touched, and
 * issue also purges them.
 */
package com.pelvania.mobile.call

class ProcessLocalCallActionLaunchTokenStore(
    private val tokenGenerator: () -> String = ::generateCallActionLaunchToken,
) : CallActionLaunchTokenStore {
    private val lock = Any()
    private val tokens = linkedMapOf<String, CallActionLaunchTokenRecord>()

    override fun issue(actionIdentity: String): String = synchronized(lock) {
        val identity = normalizeIdentity(actionIdentity)
        val now = System.currentTimeMillis()
        // Issuing again for an identity discards its earlier token, so only the newest one can be
        // reserved.
        tokens.entries.removeIf { (_, record) ->
            record.identity == identity || record.isExpired(now)
        }
        // Blank or already-present generated tokens are skipped; after eight such attempts issue
        // throws.
        repeat(MAX_TOKEN_GENERATION_ATTEMPTS) {
            val token = normalizeToken(tokenGenerator())
            if (token != null && token !in tokens) {
                // Each pending-call identity has at most one active launch token.
                tokens[token] = CallActionLaunchTokenRecord(
                    identity = identity,
                    state = CallActionLaunchTokenState.AVAILABLE,
                    issuedAtEpochMs = System.currentTimeMillis(),
                )
                return token
            }
        }
        error("call action token generator returned collisions")
    }

    override fun reserve(token: String, expectedIdentity: String?): Boolean = synchronized(lock) {
        val key = normalizeToken(token) ?: return false
        // Unlike issue, a blank or null identity here returns false rather than throwing.
        val expected = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val record = tokens[key] ?: return false
        if (record.isExpired()) {
            tokens.remove(key)
            return false
        }
        if (record.identity != expected) {
            return false
        }
        // Only one reservation can be held at a time; a second reserve fails until release or
        // consume.
        if (record.state == CallActionLaunchTokenState.RESERVED) {
            return false
        }
        tokens[key] = record.copy(state = CallActionLaunchTokenState.RESERVED)
        true
    }

    override fun consume(token: String, expectedIdentity: String?): Boolean = synchronized(lock) {
        val key = normalizeToken(token) ?: return false
        val record = tokens[key] ?: return false
        // No early return here, so an expired token is removed even when the identity is missing
        // or wrong.
        val expected = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() }
        if (record.isExpired()) {
            tokens.remove(key)
            return false
        }
        if (record.state != CallActionLaunchTokenState.RESERVED) {
            return false
        }
        if (expected == null || record.identity != expected) {
            return false
        }
        tokens.remove(key)
        true
    }

    override fun release(token: String, expectedIdentity: String?): Boolean = synchronized(lock) {
        val key = normalizeToken(token) ?: return false
        val expected = expectedIdentity?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val record = tokens[key] ?: return false
        if (record.isExpired()) {
            tokens.remove(key)
            return false
        }
        if (record.identity != expected) {
            return false
        }
        // State is not checked, so releasing an AVAILABLE token also returns true.
        tokens[key] = record.copy(state = CallActionLaunchTokenState.AVAILABLE)
        true
    }

    override fun revokeIdentity(actionIdentity: String): Int =
        revokeIdentityDurably(actionIdentity).removedCount

    override fun revokeIdentityDurably(actionIdentity: String): CallActionLaunchTokenRevocation =
        synchronized(lock) {
            val identity = normalizeIdentity(actionIdentity)
            val before = tokens.size
            tokens.entries.removeIf { (_, record) -> record.identity == identity }
            // The count is the drop in map size; for example, three entries before and one after
            // gives 2.
            CallActionLaunchTokenRevocation(before - tokens.size, durable = true)
        }

    companion object {
        private const val MAX_TOKEN_GENERATION_ATTEMPTS = 8

        /**
         * Throws IllegalArgumentException for a blank identity; surrounding whitespace is removed,
         * so " call-1 " and "call-1" match.
         */
        private fun normalizeIdentity(value: String): String {
            val normalized = value.trim()
            require(normalized.isNotEmpty()) { "call action identity is required" }
            return normalized
        }

        private fun normalizeToken(value: String): String? = value.trim().takeIf(String::isNotEmpty)
    }
}
