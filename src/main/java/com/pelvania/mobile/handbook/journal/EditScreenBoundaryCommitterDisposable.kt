package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.DisposableEffectResult

/** Writes the open page before the book turns to another leaf; the host holds the editor's one. */
internal typealias JournalBoundaryCommitter = suspend () -> Unit

internal fun editScreenBoundaryCommitterDisposable(
    onBoundaryCommitterChanged: (JournalBoundaryCommitter?) -> Unit
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // On dispose the committer is always cleared by reporting null.
        onBoundaryCommitterChanged(null)
    }
}
