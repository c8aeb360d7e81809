/*
 * Wraps a preview callback as a no-argument action that, only on the active surface, passes the
 * currently displayed line index.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class PreparePreviewAction(
    private val isActiveSurface: Boolean,
    private val onPreparePreview: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
) : () -> Unit {
        override fun invoke() {
            if (isActiveSurface) {
                onPreparePreview(displayedLineIndex.value)
            }
        }
    }
