/*
 * Callable that jumps to a quote's source by passing its message ID onward.
 */
package com.pelvania.mobile.chat

class QuoteJumpPreviewAction(
    private val onJumpToQuotedMessage: (String) -> Unit,
    private val quote: ChatMessageQuote
) : () -> Unit {
    override fun invoke() {
        onJumpToQuotedMessage(quote.messageId)
    }
}
