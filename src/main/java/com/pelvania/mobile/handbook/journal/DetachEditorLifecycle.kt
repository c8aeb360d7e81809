/*
 * When its DisposableEffect leaves composition or restarts, Compose calls dispose, which calls
 * detach on the stored token.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.DisposableEffectResult

private class DetachEditorLifecycle(
    private val editorLifecycle: JournalEditorLifecycleToken
) : DisposableEffectResult {
    override fun dispose() {
        editorLifecycle.detach()
    }
}
