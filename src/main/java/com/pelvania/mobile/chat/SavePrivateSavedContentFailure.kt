/*
 * After a failed save, clears the busy flag and sets the error text that releaseUiFailureMessage
 * builds from the exception and a fixed text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SavePrivateSavedContentFailure(
  private val error: Exception,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState): ChatUiState =
    latestState.copy(
      busy = false,
      errorMessage = releaseUiFailureMessage(error, "当前无法保存这段聊天，请稍后再试。"),
    )
}
