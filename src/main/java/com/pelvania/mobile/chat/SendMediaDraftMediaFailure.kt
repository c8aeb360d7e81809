/*
 * Unlike SendMediaDraftChatFailure, leaves the thread id and items untouched. Only sending and the
 * error message change, with the text built by releaseUiFailureMessage.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SendMediaDraftMediaFailure(
  private val stillSending: Boolean,
  private val error: Exception,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState): ChatUiState =
    latestState.copy(
      sending = stillSending,
      errorMessage = releaseUiFailureMessage(error, "当前无法发送附件，请稍后再试。"),
    )
}
