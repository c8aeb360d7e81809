/*
 * Tap callback that ignores the tap position and just runs the stored action.
 */
package com.pelvania.mobile.handbook

import androidx.compose.ui.geometry.Offset

internal class NotebookPaperBackgroundTapHandler(
    private val onBackgroundTap: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onBackgroundTap()
    }
}
