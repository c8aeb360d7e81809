/*
 * Stores each comfort-voucher create or use request as its own JSON entry under "op:" plus its
 * operation id. A request that repeats an unfinished one keeps that entry's operation id and
 * idempotency key, so the server can recognise a resend. prepareSubmitting opens or reuses an
 * entry, the mark methods move it between states, and entriesForRecovery lists unfinished entries
 * for one account and space. Each method holds a single lock, and each mark method refreshes the
 * entry's timestamp from the injected clock.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/**
 * Durable record of comfort-voucher create/use requests, so a request whose outcome is unknown is
 * resent later with the same idempotency key. Entries are kept per operation id in preferences.
 */
class ComfortVoucherMutationJournal(
    private val preferences: SharedPreferences,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Serialises read-modify-write on the shared preferences. The private helpers assume their
    // callers hold it.
    private val lock = Any()

    /**
     * An unfinished entry for the same account, space, kind and request is reused with its key;
     * otherwise a new SUBMITTING entry is written.
     */
    fun prepareSubmitting(
        kind: ComfortVoucherMutationKind,
        accountId: String,
        spaceId: String,
        businessId: String,
        canonicalPayload: String,
        lifecycleEpoch: String? = null,
    ): ComfortVoucherMutationJournalEntry = synchronized(lock) {
        // Two requests count as the same only if kind, account, space, business id and the full
        // canonical payload all match, and the entry is still SUBMITTING or OUTCOME_UNKNOWN.
        // Finished entries never match.
        val pending = readAll().firstOrNull {
            it.kind == kind && it.accountId == accountId && it.spaceId == spaceId &&
                it.businessId == businessId && it.requestFingerprint == canonicalPayload &&
                it.state in RECOVERABLE_STATES
        }
        val operationId = UUID.randomUUID().toString()
        // A reused entry goes through the same transition markSubmitting applies and keeps its
        // operation id and idempotency key. A new entry derives its key from a fresh UUID, for
        // example "comfort-coupon-" plus that id.
        val entry = pending?.let(ComfortVoucherMutationSubmitting)?.copy(updatedAtEpochMs = clock())
            ?: ComfortVoucherMutationJournalEntry(
                operationId = operationId,
                idempotencyKey = "comfort-coupon-$operationId",
                kind = kind,
                accountId = accountId,
                spaceId = spaceId,
                lifecycleEpoch = lifecycleEpoch,
                businessId = businessId,
                requestFingerprint = canonicalPayload,
                state = ComfortVoucherMutationState.SUBMITTING,
                updatedAtEpochMs = clock(),
            )
        // The entry is returned even when this commit fails.
        write(entry)
        entry
    }

    fun entriesForRecovery(scope: ComfortVoucherResponseScope): List<ComfortVoucherMutationJournalEntry> =
        synchronized(lock) {
            // Oldest first by last update, so the longest-waiting request is retried first.
            readAll().filter {
                it.accountId == scope.accountId && it.spaceId == scope.spaceId && it.state in RECOVERABLE_STATES
            }.sortedBy { it.updatedAtEpochMs }
        }

    /** The entry, when it still exists with the same request. */
    fun resume(operationId: String, requestFingerprint: String): ComfortVoucherMutationJournalEntry? =
        synchronized(lock) { read(operationId)?.takeIf { it.requestFingerprint == requestFingerprint } }

    fun markSubmitting(operationId: String) = update(operationId, ComfortVoucherMutationSubmitting)

    fun markConflict(operationId: String, error: String) = update(operationId, ComfortVoucherMutationConflict(error))

    // A null error is stored as an empty string.
    fun markOutcomeUnknown(operationId: String, error: String?) =
        update(operationId, ComfortVoucherMutationOutcomeUnknown(error.orEmpty()))

    fun markSyncPending(operationId: String) = update(operationId, ComfortVoucherMutationSyncPending)

    fun markSucceeded(
        operationId: String,
        serverCouponId: String?,
        serverCardId: String?,
        threadId: String?,
        replayed: Boolean,
        replayState: String?,
    ): ComfortVoucherMutationJournalEntry? = update(
        operationId,
        ComfortVoucherMutationSucceeded(
            couponId = serverCouponId.orEmpty(),
            cardId = serverCardId.orEmpty(),
            threadId = threadId.orEmpty(),
            replayed = replayed,
            replayState = replayState.orEmpty(),
        ),
    )

    // Returns null when the entry is missing, cannot be decoded, or the commit fails.
    private fun update(
        operationId: String,
        transition: (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry,
    ): ComfortVoucherMutationJournalEntry? = synchronized(lock) {
        // Every transition refreshes updatedAtEpochMs, which changes its place in the recovery
        // order.
        val next = read(operationId)?.let(transition)?.copy(updatedAtEpochMs = clock()) ?: return null
        next.takeIf { write(it) }
    }

    // Scans every key in the preferences file and silently drops entries that fail to decode.
    private fun readAll(): List<ComfortVoucherMutationJournalEntry> =
        preferences.all.keys.filter { it.startsWith(KEY_PREFIX) }.mapNotNull { read(it.removePrefix(KEY_PREFIX)) }

    private fun read(operationId: String): ComfortVoucherMutationJournalEntry? =
        preferences.getString(KEY_PREFIX + operationId, null)?.let(::decode)

    private fun write(entry: ComfortVoucherMutationJournalEntry): Boolean =
        preferences.edit().putString(KEY_PREFIX + entry.operationId, encode(entry)).commit()

    private fun encode(entry: ComfortVoucherMutationJournalEntry): String = JSONObject()
        .put("operationId", entry.operationId)
        .put("idempotencyKey", entry.idempotencyKey)
        .put("kind", entry.kind.name)
        .put("accountId", entry.accountId)
        .put("spaceId", entry.spaceId)
        .put("lifecycleEpoch", entry.lifecycleEpoch)
        .put("businessId", entry.businessId)
        .put("requestFingerprint", entry.requestFingerprint)
        .put("state", entry.state.name)
        .put("serverCouponId", entry.serverCouponId)
        .put("serverCardId", entry.serverCardId)
        .put("serverThreadId", entry.serverThreadId)
        .put("replayed", entry.replayed)
        .put("serverReplayState", entry.serverReplayState)
        .put("lastError", entry.lastError)
        .put("updatedAtEpochMs", entry.updatedAtEpochMs)
        .toString()

    private fun decode(raw: String): ComfortVoucherMutationJournalEntry? = runCatching {
        val json = JSONObject(raw)
        // Missing keys and explicit JSON nulls both map to null. Without this check, optString
        // would return an empty string.
        fun text(name: String): String? = json.optString(name).takeIf { json.has(name) && !json.isNull(name) }
        ComfortVoucherMutationJournalEntry(
            operationId = json.getString("operationId"),
            idempotencyKey = json.getString("idempotencyKey"),
            kind = ComfortVoucherMutationKind.valueOf(json.getString("kind")),
            accountId = json.getString("accountId"),
            spaceId = json.getString("spaceId"),
            lifecycleEpoch = text("lifecycleEpoch"),
            businessId = json.getString("businessId"),
            requestFingerprint = json.getString("requestFingerprint"),
            state = ComfortVoucherMutationState.valueOf(json.getString("state")),
            serverCouponId = text("serverCouponId"),
            serverCardId = text("serverCardId"),
            serverThreadId = text("serverThreadId"),
            replayed = json.optBoolean("replayed"),
            serverReplayState = text("serverReplayState"),
            lastError = text("lastError"),
            updatedAtEpochMs = json.optLong("updatedAtEpochMs"),
        )
    }.getOrNull()

    companion object {
        private const val PREFERENCES_NAME = "comfort_voucher_mutation_journal"
        private const val KEY_PREFIX = "op:"
        // Only these two states count as unfinished. Entries in any other state are neither reused
        // nor recovered.
        private val RECOVERABLE_STATES =
            setOf(ComfortVoucherMutationState.SUBMITTING, ComfortVoucherMutationState.OUTCOME_UNKNOWN)

        fun fromContext(context: Context): ComfortVoucherMutationJournal = ComfortVoucherMutationJournal(
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        )
    }
}
