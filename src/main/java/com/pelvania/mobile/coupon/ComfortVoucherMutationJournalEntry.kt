/*
 * Immutable journal record of one voucher mutation. It is identified by operation id and
 * idempotency key, and holds the request identity, progress state, and any server ids, replay
 * details or error.
 */
package com.pelvania.mobile.coupon

/**
 * New entries start PREPARED with no server ids, and their timestamp is taken when the object is
 * constructed.
 */
data class ComfortVoucherMutationJournalEntry(
    val operationId: String,
    val idempotencyKey: String,
    val kind: ComfortVoucherMutationKind,
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String? = null,
    val businessId: String,
    val requestFingerprint: String,
    val state: ComfortVoucherMutationState = ComfortVoucherMutationState.PREPARED,
    val serverCouponId: String? = null,
    val serverCardId: String? = null,
    val serverThreadId: String? = null,
    val replayed: Boolean = false,
    val serverReplayState: String? = null,
    val lastError: String? = null,
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
)
