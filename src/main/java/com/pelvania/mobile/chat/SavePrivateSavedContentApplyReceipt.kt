/*
 * Applies a successful private saved-content save to the latest UI state. It clears busy and any
 * error, and when exitSelectionMode is set it leaves selection mode with an empty selection.
 */
package com.pelvania.mobile.chat

internal class SavePrivateSavedContentApplyReceipt(
  private val exitSelectionMode: Boolean,
  private val receipt: PrivateSavedContentSaveReceipt,
  private val duplicateMessage: String,
  private val successMessage: String?,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState): ChatUiState = latestState.copy(
    selectionMode = if (exitSelectionMode) false else latestState.selectionMode,
    selectedMessageKeys = if (exitSelectionMode) emptySet() else latestState.selectedMessageKeys,
    busy = false,
    infoMessage = if (receipt.duplicate || receipt.replayed) {
      duplicateMessage
    } else {
      successMessage
    },
    errorMessage = null,
  )
}
