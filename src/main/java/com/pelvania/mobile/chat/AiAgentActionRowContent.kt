/*
 * Draws the confirm chip for an agent tool confirmation, labelling it by action state and enabling
 * it only when neither submitting nor terminal is set.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AiAgentActionRowContent(
    confirmation: AiChatToolConfirmation,
    submitting: Boolean,
    terminal: Boolean,
    onConfirm: () -> Unit,
) {
    AiActionChip(
        when (confirmation.actionState) {
            AiChatToolConfirmationActionState.READY -> "确认执行"
            AiChatToolConfirmationActionState.SUBMITTING -> "处理中"
            AiChatToolConfirmationActionState.RETRYABLE -> "重试"
            AiChatToolConfirmationActionState.COMPLETED -> "已完成"
            AiChatToolConfirmationActionState.FAILED -> "已结束"
        },
        Icons.Rounded.Check,
        !submitting && !terminal,
        true,
        onConfirm,
    )
}
