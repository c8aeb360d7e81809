/*
 * Declares suspending load and mutation calls that each return a coupon snapshot; the Result
 * defaults wrap those snapshots with a kind and key.
 */
package com.pelvania.mobile.coupon

interface ComfortVoucherDataSource {
    /**
     * Both paging arguments default to null, so load() can be called with neither.
     */
    suspend fun load(usedHistoryCursor: String? = null, usedHistoryPageSize: Int? = null): ComfortVoucherSnapshot

    suspend fun createCoupon(title: String, reason: String, idempotencyKey: String): ComfortVoucherSnapshot

    /**
     * Passes the same idempotency key through to createCoupon and into the result.
     */
    suspend fun createCouponResult(title: String, reason: String, idempotencyKey: String): ComfortVoucherMutationResult {
        return ComfortVoucherMutationResult(
            kind = ComfortVoucherMutationKind.CREATE,
            idempotencyKey = idempotencyKey,
            snapshot = createCoupon(title, reason, idempotencyKey),
        )
    }

    suspend fun useCoupon(couponId: String, threadId: String? = null, idempotencyKey: String): ComfortVoucherSnapshot

    /**
     * threadId stays optional here, as it is in useCoupon.
     */
    suspend fun useCouponResult(couponId: String, threadId: String? = null, idempotencyKey: String): ComfortVoucherMutationResult {
        return ComfortVoucherMutationResult(
            kind = ComfortVoucherMutationKind.USE,
            idempotencyKey = idempotencyKey,
            snapshot = useCoupon(couponId, threadId, idempotencyKey),
        )
    }
}
