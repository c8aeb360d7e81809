/*
 * Holds what a voucher mutation recovery found: an optional snapshot and two flags, all defaulting
 * to absent or false.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherMutationRecoveryResult(
  val snapshot: ComfortVoucherSnapshot? = null,
  val syncPending: Boolean = false,
  val outcomeUnknown: Boolean = false
)
