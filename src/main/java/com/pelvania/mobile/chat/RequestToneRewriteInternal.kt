/*
 * Requests a tone rewrite for one pre-send prompt and routes the result into chat state through
 * one of three updates: failed, ready or error. The checks on the response throw
 * IllegalArgumentException, which the generic catch turns into ToneRewriteErrorUpdate. Every
 * failure except cancellation therefore ends in that update, and none of them escapes this
 * function.
 */
package com.pelvania.mobile.chat

import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.requestToneRewriteInternal(
    tone: TonePreSendRepository,
    prompt: TonePreSendPrompt
) {
    try {
        val response = tone.requestRewrite(
            intentId = prompt.intentId,
            idempotencyKey = toneActionIdempotencyKey(prompt, "rewrite")
        )
        // A response for a different intent is rejected before any state changes.
        require(response.intent.intentId == prompt.intentId) {
            "\u53d1\u9001\u524d\u68c0\u67e5\u610f\u56fe\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001"
        }
        // rewrite_failed is an expected outcome, not an exception. It updates the prompt and
        // returns early.
        if (response.intent.status == "rewrite_failed") {
            updateChatState(ToneRewriteFailedUpdate(prompt = prompt, response = response))
            return
        }
        // Any status other than rewrite_failed or rewrite_ready ends up in the error update.
        require(response.intent.status == "rewrite_ready") {
            "\u6539\u5199\u7ed3\u679c\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
        }
        // The intent's own candidate wins; the final candidate is only a fallback when it has no text.
        val candidate = response.intent.material?.candidate
            ?.text
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: response.finalCandidate
                ?.takeIf { it.kind == "rewrite" }
                ?.text
                ?.trim()
        // This covers both sources being absent, and a fallback whose text trims to empty.
        if (candidate.isNullOrEmpty()) {
            throw IllegalArgumentException("\u6539\u5199\u7ed3\u679c\u4e3a\u7a7a\uff0c\u8bf7\u53d1\u9001\u539f\u6587\u6216\u53d6\u6d88")
        }
        updateChatState(
            ToneRewriteReadyUpdate(
                prompt = prompt,
                candidate = candidate,
                response = response
            )
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        updateChatState(ToneRewriteErrorUpdate(prompt = prompt, error = error))
    }
}
