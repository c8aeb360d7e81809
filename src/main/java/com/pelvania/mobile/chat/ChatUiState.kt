/*
 * Immutable snapshot of one chat screen: thread, messages, composer text and quote, selection,
 * draft jar, skill state, tool panel, dialogs, animation keys, and loading and error flags. The
 * two derived flags gate sending and stashing drafts.
 */
package com.pelvania.mobile.chat

/**
 * The defaults describe an empty screen: with a blank threadId, both canSend and canStashDraft
 * stay false until a thread is set.
 */
data class ChatUiState(
  val currentAccountId: String? = null,
  val threadId: String = "",
  val items: List<ChatMessageItem> = emptyList(),
  val composerText: String = "",
  val composerQuote: ChatMessageQuote? = null,
  val selectionMode: Boolean = false,
  val selectedMessageKeys: Set<String> = emptySet(),
  val draftJarEntries: List<PairChatDraftJarEntry> = emptyList(),
  val expandedDraftJarEntryId: String? = null,
  val skillState: PairChatSkillUiState = PairChatSkillUiState(),
  val panelOpen: Boolean = false,
  val panelMode: PairChatToolPanelMode = PairChatToolPanelMode.ROOT,
  val toolBusy: Boolean = false,
  val pelvaniaCard: PairChatPelvaniaCard? = null,
  val tacitQuiz: TacitQuizDialogState? = null,
  val tonePrompt: TonePreSendPrompt? = null,
  val decisionWheelAnimationKeys: Set<String> = emptySet(),
  val decisionWheelLocalAnimationKeys: Set<String> = emptySet(),
  val lastDirectGentlePingVariantIndex: Int = -1,
  val busy: Boolean = false,
  val sending: Boolean = false,
  val historyLoading: Boolean = false,
  val hasMoreHistory: Boolean = false,
  val infoMessage: String? = null,
  val errorMessage: String? = null,
  val pendingJumpMessageId: String? = null,
  val giveStepChoiceMessage: String? = null
) {
  /**
   * True only with a non-blank thread, non-whitespace composer text, an unlocked chat and no
   * pending busy prompt; for example, composerText "  " trims to empty, so sending is blocked.
   */
  val canSend: Boolean
    get() = threadId.isNotBlank() &&
      composerText.trim().isNotEmpty() &&
      !skillState.isChatLocked &&
      skillState.pendingBusyPrompt == null

  /**
   * Runs the same four checks as canSend, so the two flags always agree; editing only one would
   * let drafts be stashed while sending is blocked, or the reverse.
   */
  val canStashDraft: Boolean
    get() = threadId.isNotBlank() &&
      composerText.trim().isNotEmpty() &&
      !skillState.isChatLocked &&
      skillState.pendingBusyPrompt == null
}
