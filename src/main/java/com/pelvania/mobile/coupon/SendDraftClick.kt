/*
 * Validates the trimmed draft when send is tapped and, if it passes, sets sending and clears the
 * error; it sends nothing itself, leaving that to sendComfortVoucherDraft.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState

private class SendDraftClick(
    private val prompt: ComfortVoucherResponseRecord,
    private val draft: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val text = draft.value.trim()
        // A blank or whitespace-only draft stops here and leaves sending unchanged.
        if (text.isEmpty()) {
            errorMessage.value = "先写一句想回复的话。"
            return
        }
        // A retry after an unknown outcome must resend the exact same text.
        if (
            prompt.stage == ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN &&
            prompt.canonicalMessageText?.trim() != text
        ) {
            // Example: stored text "hi" with draft " hi " passes, but draft "hello" is rejected.
            errorMessage.value = "为避免重复发送，请保持上次文字不变后重试。"
            return
        }
        sending.value = true
        errorMessage.value = null
    }
}
