/*
 * On dispose, always reports navigation as unblocked through the most recent callback in the
 * State.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class SharedMomentsNavigationBlockedDispose(
    private val latestOnNavigationBlockedChanged: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        latestOnNavigationBlockedChanged.value(false)
    }
}
