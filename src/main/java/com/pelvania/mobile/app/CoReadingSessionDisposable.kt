/*
 * Cancels co-reading session work when its Compose disposable effect is disposed, but only if the
 * session has changed. On dispose it rebuilds the "co-reading" session-scoped key from the current
 * session and unbound-generation states. It then compares that key with the key captured at effect
 * start.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.sessionScopedViewModelKey
import kotlin.Lazy

internal class CoReadingSessionDisposable(
  private val currentSessionState: State<*>,
  private val currentUnboundSessionGenerationState: State<*>,
  private val coReadingSessionScopeKey: String,
  private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : DisposableEffectResult {
  override fun dispose() {
    val currentCoReadingSessionScopeKey =
      sessionScopedViewModelKey(
        scope = "co-reading",
        session = currentSessionState.value as NativeAuthSessionSnapshot?,
        unboundSessionGeneration = currentUnboundSessionGenerationState.value as String,
      )
    // Only a changed key cancels work, so recomposing within the same session leaves co-reading
    // work running.
    if (currentCoReadingSessionScopeKey != coReadingSessionScopeKey) {
      coReadingViewModel(coReadingViewModelDelegate).cancelSessionWork()
    }
  }
}
