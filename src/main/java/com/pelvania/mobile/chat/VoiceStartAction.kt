/*
 * Starts voice recording only when the thread id is non-blank; a blank or whitespace-only id asks
 * for thread recovery instead.
 */
package com.pelvania.mobile.chat

internal class VoiceStartAction(
  private val state: ChatUiState,
  private val requestThreadRecovery: () -> Unit,
  private val onStartVoiceRecording: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (state.threadId.isBlank()) {
      requestThreadRecovery()
      return
    }
    onStartVoiceRecording()
  }
}
