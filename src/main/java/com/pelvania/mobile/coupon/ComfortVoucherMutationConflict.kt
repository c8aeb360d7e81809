/*
 * Marks a journal entry as CONFLICT and stores the given error; all other fields keep their
 * values.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherMutationConflict(private val error: String) :
  (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(state = ComfortVoucherMutationState.CONFLICT, lastError = error)
}
