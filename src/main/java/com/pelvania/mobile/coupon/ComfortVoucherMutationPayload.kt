/*
 * Request fields for each mutation kind: a title and reason to create, or a coupon and optional
 * thread to use.
 */
package com.pelvania.mobile.coupon

internal sealed interface ComfortVoucherMutationPayload {
    data class Create(
        val title: String,
        val reason: String,
    ) : ComfortVoucherMutationPayload

    data class Use(
        val couponId: String,
        val threadId: String?,
    ) : ComfortVoucherMutationPayload
}
