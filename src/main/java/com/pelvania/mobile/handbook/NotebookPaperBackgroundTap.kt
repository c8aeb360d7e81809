/*
 * Turns any tap on the paper background into a call to the given callback.
 */
package com.pelvania.mobile.handbook

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectBackgroundTap(
    onBackgroundTap: () -> Unit,
) {
    detectTapGestures(
        onTap = NotebookPaperBackgroundTapHandler(onBackgroundTap),
    )
}
