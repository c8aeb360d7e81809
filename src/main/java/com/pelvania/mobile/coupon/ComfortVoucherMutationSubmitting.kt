/*
 * Puts an entry into SUBMITTING and clears lastError, dropping any error recorded before; other
 * fields are kept.
 */
package com.pelvania.mobile.coupon

internal object ComfortVoucherMutationSubmitting : (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(state = ComfortVoucherMutationState.SUBMITTING, lastError = null)
}
