/*
 * Sets the entry to SUCCEEDED_SYNC_PENDING; unlike the other transitions, it leaves lastError and
 * every other field unchanged.
 */
package com.pelvania.mobile.coupon

internal object ComfortVoucherMutationSyncPending : (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(state = ComfortVoucherMutationState.SUCCEEDED_SYNC_PENDING)
}
