/*
 * Effect cleanup that marks interaction as no longer blocked by calling the current callback with
 * false; the callback is read from State at disposal time.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class LifeScreenInteractionDisposable(
    private val latestOnInteractionBlockedChanged: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        latestOnInteractionBlockedChanged.value.invoke(false)
    }
}
