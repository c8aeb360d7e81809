/*
 * Records a successful mutation: the entry becomes SUCCEEDED, with the coupon, card and thread ids
 * and the replay details copied into its server fields.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherMutationSucceeded(
  private val couponId: String,
  private val cardId: String,
  private val threadId: String,
  private val replayed: Boolean,
  private val replayState: String,
) : (ComfortVoucherMutationJournalEntry) -> ComfortVoucherMutationJournalEntry {
  /**
   * Clearing lastError means an entry that previously held an error shows none after success.
   */
  override fun invoke(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationJournalEntry =
    entry.copy(
      state = ComfortVoucherMutationState.SUCCEEDED,
      serverCouponId = couponId,
      serverCardId = cardId,
      serverThreadId = threadId,
      replayed = replayed,
      serverReplayState = replayState,
      lastError = null,
    )
}
