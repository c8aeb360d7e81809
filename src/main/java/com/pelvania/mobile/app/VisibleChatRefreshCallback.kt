/*
 * Callback for a silent refresh that records in a shared flag that a report arrived. It resolves
 * the request false when the refresh reports not completed, and leaves successful requests open.
 */
package com.pelvania.mobile.app

import kotlin.jvm.internal.Ref

internal class VisibleChatRefreshCallback
  constructor(
    private val completionReported: Ref.BooleanRef,
    private val request: MobileVisibleChatRefreshRequest,
  ) : (Boolean) -> Unit {
    override fun invoke(completed: Boolean) {
      completionReported.element = true
      if (!completed) {
        request.completion.complete(false)
      }
    }
  }
