/*
 * Replays journaled voucher mutations left in flight for one response scope, then refreshes
 * inventory if any replay returned a result. Each candidate is resumed from the journal, decoded
 * by ComfortVoucherMutationPayloadCodec, marked submitting, and sent through the repository with
 * its stored idempotency key. Afterwards the journal records success, sync pending, conflict or an
 * unknown outcome. The scope is re-read before every entry and before the refresh, so nothing
 * further is applied once the current scope stops matching.
 */
package com.pelvania.mobile.coupon

import java.util.concurrent.CancellationException

class ComfortVoucherMutationRecovery(
    private val repository: ComfortVoucherDataSource,
    private val journal: ComfortVoucherMutationJournal,
    private val scopeReader: () -> ComfortVoucherResponseScope?,
    private val refreshInventory: suspend () -> ComfortVoucherSnapshot
) {
    suspend fun recover(scope: ComfortVoucherResponseScope): ComfortVoucherMutationRecoveryResult {
        var syncPending = false
        var unresolved = false
        var applied = false
        journal.entriesForRecovery(scope).forEach inner@{ candidate ->
            val scopeAtEntry = scopeReader()
            // This is checked per entry because the scope can change while earlier entries are
            // awaited. A mismatch skips each remaining entry rather than breaking the loop.
            if (scopeAtEntry == null || !scopeAtEntry.matchesIdentity(scope)) return@inner
            // Only entries still SUBMITTING or OUTCOME_UNKNOWN are retried; entries in other
            // states are left untouched.
            if (candidate.state != ComfortVoucherMutationState.SUBMITTING &&
                candidate.state != ComfortVoucherMutationState.OUTCOME_UNKNOWN
            ) {
                return@inner
            }
            // A null from resume skips the entry without changing its journal state.
            val entry = journal.resume(candidate.operationId, candidate.requestFingerprint) ?: return@inner
            val payload = ComfortVoucherMutationPayloadCodec.decode(entry)
            if (payload == null) {
                // A payload that cannot be decoded cannot be replayed, so it is marked as a
                // conflict instead of being retried.
                journal.markConflict(entry.operationId, "payload_unreadable")
                return@inner
            }
            journal.markSubmitting(entry.operationId)
            try {
                val result = when (payload) {
                    is ComfortVoucherMutationPayload.Create -> {
                        // Reusing the journaled idempotency key lets the server recognise a retry
                        // of an earlier request. Its replayed flag and replay state are recorded
                        // below.
                        repository.createCouponResult(
                            payload.title,
                            payload.reason,
                            entry.idempotencyKey
                        )
                    }
                    is ComfortVoucherMutationPayload.Use -> {
                        repository.useCouponResult(
                            couponId = payload.couponId,
                            threadId = payload.threadId,
                            idempotencyKey = entry.idempotencyKey
                        )
                    }
                }
                // Ids come from whichever response is present; the create response is preferred
                // when both are.
                val resolvedCouponId = result.createResponse?.coupon?.couponId
                    ?: result.useResponse?.coupon?.couponId
                val resolvedCardId = result.createResponse?.awardCard?.cardId
                    ?: result.useResponse?.useCard?.cardId
                val navigationThreadId = result.navigationTarget?.threadId
                val replayed = result.createResponse?.idempotency?.replayed == true ||
                    result.useResponse?.idempotency?.replayed == true
                val replayState = result.createResponse?.idempotency?.replayState
                    ?: result.useResponse?.idempotency?.replayState
                val marked = journal.markSucceeded(
                    operationId = entry.operationId,
                    serverCouponId = resolvedCouponId,
                    serverCardId = resolvedCardId,
                    threadId = navigationThreadId,
                    replayed = replayed,
                    replayState = replayState
                )
                // A null from markSucceeded is counted as unresolved, yet applied is still set
                // because the repository did return a result.
                if (marked == null) {
                    unresolved = true
                }
                if (result.syncStatus == ComfortVoucherMutationSyncStatus.SYNC_PENDING) {
                    syncPending = true
                    journal.markSyncPending(entry.operationId)
                }
                applied = true
            } catch (cause: CancellationException) {
                // The outcome is recorded before rethrowing, so cancellation propagates while the
                // entry stays eligible for a later recovery pass.
                journal.markOutcomeUnknown(entry.operationId, cause.message)
                throw cause
            } catch (cause: Exception) {
                // Any other failure leaves the entry OUTCOME_UNKNOWN and moves on to the next
                // candidate instead of aborting the loop.
                journal.markOutcomeUnknown(entry.operationId, cause.message)
                unresolved = true
            }
        }
        // Inventory is refreshed only when some entry got a repository result and the scope still
        // matches.
        if (applied) {
            scopeReader()
                ?.takeIf { it.matchesIdentity(scope) }
                ?.let { currentScope ->
                    try {
                        return ComfortVoucherMutationRecoveryResult(
                            snapshot = refreshInventory(),
                            syncPending = syncPending,
                            outcomeUnknown = unresolved
                        )
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        // A failed refresh is reported as a pending sync without a snapshot.
                        syncPending = true
                    }
                }
        }
        // Reached when nothing was applied, the scope changed, or the refresh failed.
        return ComfortVoucherMutationRecoveryResult(
            snapshot = null,
            syncPending = syncPending,
            outcomeUnknown = unresolved
        )
    }
}
