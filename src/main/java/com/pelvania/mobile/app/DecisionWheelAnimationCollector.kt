/*
 * Passes each decision wheel animation pointer collected from a flow to the chat view model. The
 * view model is resolved lazily, on the first emission rather than at construction.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatViewModel
import com.pelvania.mobile.chat.DecisionWheelAnimationPointer
import kotlinx.coroutines.flow.FlowCollector

internal class DecisionWheelAnimationCollector
  constructor(
    private val chatViewModelDelegate: Lazy<ChatViewModel>,
  ) : FlowCollector<DecisionWheelAnimationPointer> {
    override suspend fun emit(pointer: DecisionWheelAnimationPointer) {
      chatViewModelDelegate.value.consumeDecisionWheelAnimation(pointer)
    }
  }
