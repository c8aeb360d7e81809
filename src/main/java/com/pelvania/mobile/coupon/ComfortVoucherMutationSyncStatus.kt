/*
 * Tells whether a mutation's result is already synced or still waits to sync.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherMutationSyncStatus {
  SYNCED,
  SYNC_PENDING
}
