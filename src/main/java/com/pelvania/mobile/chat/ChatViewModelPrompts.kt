/*
 * Lays out a column of sections, each shown only while one field of ChatUiState or its skillState
 * is set, and sends every button to a ChatViewModel method, so all state changes happen in the
 * view model. The only state changed here is cooldownChoice, a flag owned by the caller that opens
 * the duration row. The bottom row is always shown and holds the entry points.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * The prompts and tools the view model offers that have no card of their own: the tone check before
 * a send, the busy prompt and busy mode, the draft jar, the cool-down and its aftercare, and the
 * give-step result line. Plain rows of text and buttons, each showing the state and offering its actions.
 */
@Composable
internal fun ChatViewModelPrompts(state: ChatUiState, viewModel: ChatViewModel, cooldownChoice: MutableState<Boolean>) {
    val colors = rememberListenBondColors()
    val skill = state.skillState
    // Shared style for every plain text row below.
    val line: @Composable (String) -> Unit = { Text(it, color = colors.textPrimary, style = MaterialTheme.typography.bodySmall) }
    Column(modifier = Modifier.fillMaxWidth().background(colors.chatChrome).padding(horizontal = ListenBondSpacing.sm)) {
        // Each tone-check button appears only when its action string is listed in allowedActions;
        // a null message falls back to the default question.
        state.tonePrompt?.let { prompt ->
            line(prompt.message ?: "发送前语气检查：这句话要不要换个说法？")
            line("原话：${prompt.originalText}")
            prompt.candidateText?.let { line("柔和版：$it") }
            Row {
                if ("rewrite" in prompt.allowedActions) TextButton(onClick = { viewModel.requestToneRewrite() }) { Text("换个说法") }
                if ("confirm_rewrite" in prompt.allowedActions) TextButton(onClick = { viewModel.confirmToneRewrite() }) { Text("发送柔和版") }
                if ("send_original" in prompt.allowedActions) TextButton(onClick = { viewModel.sendToneOriginal() }) { Text("仍然发送") }
                if ("cancel" in prompt.allowedActions) TextButton(onClick = { viewModel.cancelTonePrompt() }) { Text("取消") }
            }
        }
        // Same rule for the busy prompt: "buffer", "edit" and "send_now" map to the three buttons,
        // and any other listed string adds nothing.
        skill.pendingBusyPrompt?.let { prompt ->
            line(prompt.prompt.promptText)
            Row {
                if ("buffer" in prompt.allowedActions) TextButton(onClick = { viewModel.confirmBusyPrompt() }) { Text("稍后送达") }
                if ("edit" in prompt.allowedActions) TextButton(onClick = { viewModel.editBusyPrompt() }) { Text("修改") }
                if ("send_now" in prompt.allowedActions) TextButton(onClick = { viewModel.sendNowFromBusyPrompt() }) { Text("立即发送") }
            }
        }
        skill.partnerBusyStatus?.let { line("TA 正在忙，消息会稍后送达。") }
        // The duration buttons and cancel all clear the caller's flag first, so the row closes
        // whatever proposeCooldown then does.
        if (cooldownChoice.value) Row {
            listOf(5, 10).forEach { minutes ->
                TextButton(onClick = { cooldownChoice.value = false; viewModel.proposeCooldown(minutes) }) { Text("冷静 $minutes 分钟") }
            }
            TextButton(onClick = { cooldownChoice.value = false }) { Text("取消") }
        }
        // Only a proposal with status "pending" shows; a missing duration is displayed as 5
        // minutes, which affects only this label.
        skill.proposalSummary?.takeIf { it.status == "pending" }?.let { proposal ->
            line("冷静一下的提议（${proposal.selectedDurationMinutes ?: 5} 分钟）")
            Row {
                TextButton(onClick = { viewModel.decideCooldownProposal(proposal.proposalId, "accept") }) { Text("同意") }
                TextButton(onClick = { viewModel.decideCooldownProposal(proposal.proposalId, "reject") }) { Text("拒绝") }
            }
        }
        // Shown only while the chat is locked; if the formatter returns null the raw plannedEndAt
        // string is shown, and the ready button disappears once this side is ready.
        skill.cooldownSession?.takeIf { skill.isChatLocked }?.let { session ->
            line("冷静中，预计 ${formatChatMessageMetaTimeLabel(session.plannedEndAt) ?: session.plannedEndAt} 结束" + if (session.counterpartReadyToEnd) "，TA 已准备好" else "")
            if (!session.ownReadyToEnd) TextButton(onClick = { viewModel.updateCooldownReadyState(session.cooldownSessionId, true) }) { Text("我准备好了") }
        }
        // Aftercare stays on screen until this side has chosen; each button sends its choice key
        // with the aftercare id.
        skill.aftercareSession?.takeIf { it.ownChoice == null }?.let { aftercare ->
            line("冷静结束了，现在想怎么做？")
            Row {
                listOf("want_contact" to "想聊聊", "still_cooling" to "再缓缓", "do_not_remind" to "不用提醒").forEach { (choice, label) ->
                    TextButton(onClick = { viewModel.chooseAftercare(aftercare.aftercareId, choice) }) { Text(label) }
                }
            }
        }
        state.giveStepChoiceMessage?.let { line(it) }
        // Entries are listed only while the panel is open in DRAFT_JAR mode, with a single
        // empty-jar line when there are none.
        if (state.panelOpen && state.panelMode == PairChatToolPanelMode.DRAFT_JAR) {
            if (state.draftJarEntries.isEmpty()) line("草稿罐是空的")
            state.draftJarEntries.forEach { entry ->
                Row {
                    Text(entry.text, color = colors.textPrimary, modifier = Modifier.weight(1f).padding(top = ListenBondSpacing.md))
                    TextButton(onClick = { viewModel.useDraftJarEntry(entry.id) }) { Text("使用") }
                    TextButton(onClick = { viewModel.deleteDraftJarEntry(entry.id) }) { Text("删除") }
                }
            }
        }
        Row {
            // The busy-mode label follows whether an own busy status exists; stashing is enabled
            // only when canStashDraft is true.
            TextButton(onClick = { viewModel.toggleOwnBusy() }) { Text(if (skill.ownBusyStatus != null) "结束忙碌" else "忙碌模式") }
            TextButton(onClick = viewModel::openDraftJar) { Text("草稿罐") }
            TextButton(onClick = viewModel::stashComposerDraft, enabled = state.canStashDraft) { Text("存草稿") }
            TextButton(onClick = { viewModel.runPelvaniaCommand(PairChatPelvaniaCommand.GIVE_STEP) }) { Text(PairChatPelvaniaCommand.GIVE_STEP.label) }
        }
    }
}
