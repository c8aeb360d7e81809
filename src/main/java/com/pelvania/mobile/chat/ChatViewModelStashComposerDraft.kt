/*
 * Applies the stashed draft jar entries in one update. It empties the composer and expands the
 * first entry, or none if the list is empty. It also closes the tool panel back to root mode and
 * shows a fixed notice.
 */
package com.pelvania.mobile.chat

/**
 * 写入暂存后的草稿罐条目：清空输入框、展开第一条暂存内容、收起工具面板并提示暂存结果。
 */
fun ChatViewModel.chatViewModelStashComposerDraftOriginal(nextEntries: List<PairChatDraftJarEntry>) {
    updateChatState { latestState ->
        latestState.copy(
            composerText = "",
            draftJarEntries = nextEntries,
            expandedDraftJarEntryId = nextEntries.firstOrNull()?.id,
            panelOpen = false,
            panelMode = PairChatToolPanelMode.ROOT,
            infoMessage = "已暂存到暂存罐，默认保留 1 天。",
            errorMessage = null,
        )
    }
}
