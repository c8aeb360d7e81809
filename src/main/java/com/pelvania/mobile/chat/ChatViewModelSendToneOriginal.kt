/*
 * Sends the original text after a pre-send tone check. It asks the repository to confirm the
 * original for the prompt's intent and checks the returned intent. A state update then decides,
 * through a shared flag, whether this prompt is still the one awaiting confirmation, and only then
 * sends. Cancellation is rethrown, and any other exception goes to a state update that receives
 * the prompt and the error.
 */
package com.pelvania.mobile.chat

import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

/**
 * 让发送前检查确认原文后按原文发送消息；检查结果无效或请求失败时写入错误提示。
 *
 * 只有当前待确认的提示仍是这次检查对应的意图时才会真正发送。
 */
internal suspend fun ChatViewModel.chatViewModelSendToneOriginalOriginal(
    repository: TonePreSendRepository,
    prompt: TonePreSendPrompt,
) {
    try {
        val intent =
                repository.sendOriginal(
                        intentId = prompt.intentId,
                        idempotencyKey = toneActionIdempotencyKey(prompt, "send_original"),
                )
        // Each failed require throws IllegalArgumentException, which the Exception handler below
        // turns into the error state.
        require(intent.intent.intentId == prompt.intentId) { "发送前检查意图已失效，请重新发送" }
        require(intent.intent.status == "ready") { "发送前检查尚未完成，请稍后重试" }
        intent.finalCandidate?.let { candidate ->
            require(candidate.kind == "original") { "发送前检查返回了无效的原文候选" }
        }
        // 候选文本为空时退回到提示里保存的原文
        val originalText =
                intent.finalCandidate?.text?.trim()?.takeIf { text -> text.isNotEmpty() }
                        ?: prompt.originalText
        // BooleanRef starts false, so nothing is sent unless the state update sets it to true.
        val shouldSend = Ref.BooleanRef()
        updateChatState(ChatViewModelSendToneOriginalLambda4(prompt, shouldSend))
        if (shouldSend.element) {
            // The send happens outside the state update. skipTone = true keeps this message from
            // going through the tone check again.
            sendTextInternal(
                        draftText = originalText,
                        clientMessageId = prompt.clientMessageId,
                        quote = prompt.quote,
                        skipTone = true,
                )
                .join()
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops instead of reporting an error.
        throw throwable
    } catch (throwable: Exception) {
        updateChatState(ChatViewModelSendToneOriginalLambda5(prompt, throwable))
    }
}
