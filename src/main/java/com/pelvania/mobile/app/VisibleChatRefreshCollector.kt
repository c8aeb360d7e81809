/*
 * Answers each visible-chat refresh request with whether the requested message rendered in the
 * open chat. A request is resolved false when the screen is not resumed, no chat is visible, or
 * another thread is shown. Otherwise it forces a silent refresh, using a callback that shares a
 * completion flag.
 */
package com.pelvania.mobile.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class VisibleChatRefreshCollector
  constructor(
    private val visibleChatCoordinator: MobileChatRefreshCoordinator?,
    private val lifecycleOwner: LifecycleOwner,
    private val pairChatCommandPort: PairChatRouteCommandPort,
  ) : FlowCollector<MobileVisibleChatRefreshRequest> {
    override suspend fun emit(request: MobileVisibleChatRefreshRequest) {
      val currentVisibleChat = visibleChatCoordinator?.currentVisibleChat()
      // For example, a request for thread A while thread B is visible completes false with no
      // refresh.
      if (
        !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
          currentVisibleChat == null ||
          !currentVisibleChat.visible ||
          currentVisibleChat.threadId != request.threadId
      ) {
        request.completion.complete(false)
        return
      }

      // The refresh callback marks completion; a refresh that never reports counts as failed.
      val completionReported = Ref.BooleanRef()
      val refreshJob =
        pairChatCommandPort.refreshActiveThreadSilently(
          force = true,
          onCompleted = VisibleChatRefreshCallback(completionReported, request),
        )
      // Joining first lets the callback report before the flag is read.
      refreshJob.join()
      if (!completionReported.element) {
        request.completion.complete(false)
        return
      }
      // The callback may already have resolved the request false; in that case the render check is
      // skipped.
      if (!request.completion.isCompleted) {
        val renderedInVisibleChat =
          visibleChatCoordinator?.awaitRenderedMessage(request.threadId, request.messageId) ?: false
        request.completion.complete(renderedInVisibleChat)
      }
    }
  }
