/*
 * Cancels AI chat session work when its Compose disposable effect is disposed, but only if the
 * session has changed. On dispose it rebuilds the "ai-chat" session-scoped key from the current
 * session and unbound-generation states. It then compares that key with the key captured when the
 * effect started.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.AiChatViewModel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.sessionScopedViewModelKey
import kotlin.Lazy

internal class AiChatSessionDisposable(
  private val currentSessionState: State<*>,
  private val currentUnboundSessionGenerationState: State<*>,
  private val aiChatSessionScopeKey: String,
  private val aiChatViewModelDelegate: Lazy<AiChatViewModel>,
) : DisposableEffectResult {
  override fun dispose() {
    val currentAiChatSessionScopeKey =
      sessionScopedViewModelKey(
        scope = "ai-chat",
        session = currentSessionState.value as NativeAuthSessionSnapshot?,
        unboundSessionGeneration = currentUnboundSessionGenerationState.value as String,
      )
    // If the key is unchanged, the same session is still current and its work keeps running.
    if (currentAiChatSessionScopeKey != aiChatSessionScopeKey) {
      aiChatViewModel(aiChatViewModelDelegate).cancelSessionWork()
    }
  }
}
