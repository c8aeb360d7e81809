/*
 * Jumps to the message a quote refers to by passing on its message id.
 */
package com.pelvania.mobile.chat

internal class QuoteJumpAction(
  private val jumpToMessage: (String) -> Unit,
  private val quote: ChatMessageQuote,
) : () -> Unit {
  override fun invoke() {
    jumpToMessage(quote.messageId)
  }
}
