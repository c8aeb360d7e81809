/*
 * Sets the composer quote, or clears it with null, and drops any info or error message.
 */
package com.pelvania.mobile.chat

/** 设置输入框的引用消息，同时清除信息提示和错误提示。 */
fun ChatViewModel.chatViewModelSetComposerQuoteOriginal(quote: ChatMessageQuote?) {
    updateChatState { latestState ->
        latestState.copy(composerQuote = quote, infoMessage = null, errorMessage = null)
    }
}
