package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.DisposableEffectResult

internal fun editScreenBoundaryCommitterDisposable(
    onBoundaryCommitterChanged: (JournalBoundaryCommitter?) -> Unit
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // On dispose the committer is always cleared by reporting null.
        onBoundaryCommitterChanged(null)
    }
}
