/*
 * Bundles a resolved prompt's ids, text and required response scope, while the display name and
 * grant time may be null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResolvedPrompt(
    val responseToken: String,
    val pointerIdentity: String,
    val couponId: String,
    val spaceId: String,
    val threadId: String,
    val title: String,
    val reason: String,
    val counterpartAccountId: String,
    val counterpartDisplayName: String? = null,
    val grantedAt: String? = null,
    val scope: ComfortVoucherResponseScope,
) {
    /**
     * Stored nowhere; each read returns the current scope's generation.
     */
    val scopeGeneration: String
        get() = scope.generation
}
