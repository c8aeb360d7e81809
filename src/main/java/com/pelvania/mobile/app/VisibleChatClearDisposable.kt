package com.pelvania.mobile.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, clears the visible chat on the refresh coordinator; a null coordinator makes this a
 * no-op.
 */
internal class VisibleChatClearDisposable(
  private val visibleChatCoordinator: MobileChatRefreshCoordinator?,
) : DisposableEffectResult {
  override fun dispose() {
    visibleChatCoordinator?.clearVisibleChat()
  }
}
