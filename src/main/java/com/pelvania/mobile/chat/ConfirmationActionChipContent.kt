/*
 * Draws the primary chip for a tool confirmation. The chip is labelled from the confirmation's
 * action state and calls onConfirm when pressed.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.Composable

private class ConfirmationActionChipContent(
    private val confirmation: AiChatToolConfirmation,
    private val submitting: Boolean,
    private val terminal: Boolean,
    private val onConfirm: () -> Unit,

) {
    @Composable
    operator fun invoke() {
        // The when is an expression with no else, so it must cover every action state, and a new
        // state will not compile until it gets a label here. For example, RETRYABLE shows the
        // retry label.
        val primaryLabel =
            when (confirmation.actionState) {
                AiChatToolConfirmationActionState.READY -> "确认执行"
                AiChatToolConfirmationActionState.SUBMITTING -> "处理中"
                AiChatToolConfirmationActionState.RETRYABLE -> "重试"
                AiChatToolConfirmationActionState.COMPLETED -> "已完成"
                AiChatToolConfirmationActionState.FAILED -> "已结束"
            }
        ActionChip(
            label = primaryLabel,
            enabled = !submitting && !terminal,
            primary = true,
            onClick = onConfirm,
        )
    }

}
