/*
 * Bundles a voucher mutation's outcome: its kind, a required idempotency key, and an optional
 * snapshot, create or use response and navigation target. Sync status defaults to SYNCED unless
 * the caller sets it.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherMutationResult(
  val kind: ComfortVoucherMutationKind,
  val operationId: String? = null,
  val idempotencyKey: String,
  val snapshot: ComfortVoucherSnapshot? = null,
  val createResponse: ComfortVoucherCreateResponse? = null,
  val useResponse: ComfortVoucherUseResponse? = null,
  val syncStatus: ComfortVoucherMutationSyncStatus = ComfortVoucherMutationSyncStatus.SYNCED,
  val navigationTarget: ComfortVoucherNavigationTarget? = null
)
