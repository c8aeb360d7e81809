/*
 * Moves a journal entry to OUTCOME_UNKNOWN and stores the error text, leaving the server ids and
 * all other fields untouched.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherMutationOutcomeUnknown(private val error: String) :
  (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(state = ComfortVoucherMutationState.OUTCOME_UNKNOWN, lastError = error)
}
