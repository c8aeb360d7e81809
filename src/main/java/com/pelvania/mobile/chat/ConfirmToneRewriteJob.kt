/*
 * Confirms a tone rewrite with the repository and then sends the confirmed text. run checks that
 * the response belongs to the prompt's intentId, is ready and carries a rewrite candidate, then
 * clears the prompt through ConfirmToneRewriteResolvedUpdate and sends only if that update found
 * the prompt still marked confirm_rewrite. Every other exception becomes a
 * ConfirmToneRewriteFailureUpdate; cancellation is rethrown.
 */
package com.pelvania.mobile.chat

import java.util.concurrent.CancellationException

internal class ConfirmToneRewriteJob(
    private val repository: TonePreSendRepository,
    private val prompt: TonePreSendPrompt,
    private val candidate: String,
    private val viewModel: ChatViewModel
) {
    suspend fun run() {
        try {
            val response = repository.confirmRewrite(
                prompt.intentId,
                candidate,
                viewModel.toneActionIdempotencyKey(prompt, "confirm_rewrite")
            )
            // A failed require throws IllegalArgumentException, which the generic catch below
            // turns into the failure update.
            require(response.intent.intentId == prompt.intentId) {
                "\u53d1\u9001\u524d\u68c0\u67e5\u610f\u56fe\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001"
            }
            require(response.intent.status == "ready") { "\u6539\u5199\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5" }
            val finalCandidate = response.finalCandidate
            require(finalCandidate == null || finalCandidate.kind == "rewrite") {
                "\u53d1\u9001\u524d\u68c0\u67e5\u8fd4\u56de\u4e86\u65e0\u6548\u7684\u6539\u5199\u5019\u9009"
            }
            // Prefers the server's trimmed final text and falls back to the local candidate when
            // it is null or blank; a final text of "  " trims to empty, so candidate is sent.
            val confirmedText = finalCandidate?.text?.trim()?.takeIf { it.isNotEmpty() } ?: candidate
            // Only send when this confirmation still owned the prompt at the moment it was cleared.
            var resolved = false
            viewModel.updateChatState(
                ConfirmToneRewriteResolvedUpdate(prompt) { resolved = true }
            )
            if (!resolved) return
            // join suspends run until the send job completes, so run returns only after the send
            // finishes.
            viewModel.sendTextInternal(
                draftText = confirmedText,
                clientMessageId = prompt.clientMessageId,
                quote = prompt.quote,
                skipTone = true
            ).join()
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as an error.
            throw error
        } catch (e: Exception) {
            viewModel.updateChatState(ConfirmToneRewriteFailureUpdate(prompt, e))
        }
    }
}
