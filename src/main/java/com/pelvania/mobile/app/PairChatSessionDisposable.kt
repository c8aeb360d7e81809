/*
 * Winds down pair chat work when its Compose disposable effect is disposed. It rebuilds the
 * "pair-chat" session-scoped key from the current session and unbound-generation states. It then
 * compares that key with the key captured at effect start to decide how much to stop.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.ChatViewModel
import com.pelvania.mobile.chat.sessionScopedViewModelKey
import androidx.compose.runtime.DisposableEffectResult
import kotlin.Lazy

internal class PairChatSessionDisposable(
  private val currentSessionState: State<*>,
  private val currentUnboundSessionGenerationState: State<*>,
  private val pairChatSessionScopeKey: String,
  private val chatViewModelDelegate: Lazy<ChatViewModel>,
) : DisposableEffectResult {
  override fun dispose() {
    val currentPairChatSessionScopeKey =
      sessionScopedViewModelKey(
        scope = "pair-chat",
        session = currentSessionState.value as NativeAuthSessionSnapshot?,
        unboundSessionGeneration = currentUnboundSessionGenerationState.value as String,
      )
    // If the key changed, the session moved on and all its work is cancelled. If the key is the
    // same, only the realtime surface is marked inactive and session work is left running.
    if (currentPairChatSessionScopeKey != pairChatSessionScopeKey) {
      chatViewModelDelegate.value.cancelSessionWork()
    } else {
      chatViewModelDelegate.value.setRealtimeSurfaceActive(false)
    }
  }
}
