/*
 * Names a thread to open, optionally narrowed to a message and card.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherNavigationTarget(
  val threadId: String,
  val messageId: String? = null,
  val cardId: String? = null
) {
  /**
   * Only threadId is checked, and a blank or whitespace-only value makes the target invalid.
   */
  val isValid: Boolean
    get() = threadId.trim().isNotEmpty()
}
