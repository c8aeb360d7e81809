/*
 * Dismisses the media preview by setting the shared preview request state to null.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class MediaPreviewDismissAction(
  private val mediaPreviewRequestState: MutableState<ChatMediaPreviewRequest?>,
) : () -> Unit {
  override fun invoke() {
    mediaPreviewRequestState.value = null
  }
}
