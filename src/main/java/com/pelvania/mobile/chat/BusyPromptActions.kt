/*
 * Renders the action chips a pending busy prompt offers, one chip for each recognised key in the
 * prompt's allowedActions. Each chip forwards its click to the matching callback, and all chips
 * share the actionEnabled flag.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.Composable

internal class BusyPromptActions(
    private val prompt: PendingBusyPrompt,
    private val actionEnabled: Boolean,
    private val onKeepBuffered: () -> Unit,
    private val onEdit: () -> Unit,
    private val onSendNow: () -> Unit,

) {
    @Composable
    operator fun invoke() {
        // The three checks are independent, so the chips always appear in the order buffer, edit,
        // send_now, whatever order the list uses. A key listed twice still yields one chip, and
        // unknown keys or an empty list produce no chips.
        if (prompt.allowedActions.contains("buffer")) {
            // Only the buffer chip is marked primary.
            ActionChip(
                label = "先缓一缓",
                enabled = actionEnabled,
                primary = true,
                onClick = onKeepBuffered,
            )
        }
        if (prompt.allowedActions.contains("edit")) {
            ActionChip(
                label = "编辑后发送",
                enabled = actionEnabled,
                onClick = onEdit,
            )
        }
        if (prompt.allowedActions.contains("send_now")) {
            ActionChip(
                label = "仍然发送",
                enabled = actionEnabled,
                onClick = onSendNow,
            )
        }
    }

}
