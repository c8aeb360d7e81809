/*
 * Starts an animated collapse of the AI note sheet in the given scope. It returns true at once,
 * without waiting for the animation to end.
 */
package com.pelvania.mobile.savedcontent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AiNoteSheetCollapseAction(
    private val coroutineScope: CoroutineScope,
    private val state: AiNoteSheetState
) : () -> Boolean {
    override fun invoke(): Boolean {
        coroutineScope.launch {
            state.animateTo(AiNoteSheetValue.Collapsed)
        }
        return true
    }
}
