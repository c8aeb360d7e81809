/*
 * Copies each reported composer bar size's height, in pixels, into the given mutable state and
 * ignores the width.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class AiComposerBarHeightCallback(
    private val aiComposerBarHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        aiComposerBarHeightPx.value = size.height
    }
}
