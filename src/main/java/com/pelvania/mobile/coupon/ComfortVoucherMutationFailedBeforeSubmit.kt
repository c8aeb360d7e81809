/*
 * Moves a journal entry to FAILED_BEFORE_SUBMIT with the supplied error text, returning a copy
 * whose other fields are unchanged.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherMutationFailedBeforeSubmit(private val error: String) :
  (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(
      state = ComfortVoucherMutationState.FAILED_BEFORE_SUBMIT,
      lastError = error,
    )
}
