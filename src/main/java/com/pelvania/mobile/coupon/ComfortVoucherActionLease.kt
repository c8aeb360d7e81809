/*
 * Holds a response action with its token, attempt id, scope generation and optional client message
 * id.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherActionLease(
    val responseToken: String,
    val action: ComfortVoucherResponseAction,
    val actionAttemptId: String,
    val scopeGeneration: String,
    val clientMessageId: String? = null,
)
