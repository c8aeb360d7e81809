/*
 * Sends the response token and trimmed draft, opening chat on success; on failure it clears
 * sending and shows a retry error.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun sendComfortVoucherDraft(
    onSendMessage: suspend (String, String) -> Boolean,
    prompt: ComfortVoucherResponseRecord,
    onOpenChat: (String) -> Unit,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // Returns early unless SendDraftClick has validated a tap.
    if (!sending.value) return
    val sent = runCatching {
        onSendMessage(prompt.responseToken, draft.value.trim())
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        false
    }
    if (sent) {
        onOpenChat(prompt.responseToken)
    } else {
        sending.value = false
        errorMessage.value = "暂时没有发送成功，草稿还在，可以重试。"
    }
}
