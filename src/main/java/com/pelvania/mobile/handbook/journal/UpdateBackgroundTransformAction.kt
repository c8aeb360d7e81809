/*
 * Wraps updateBackgroundTransform so callers only supply the new JournalBackgroundTransform. The
 * account id, active tool name, page state and nullable draft transform state are captured once at
 * construction and passed on with each call.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal fun interface UpdateBackgroundTransformAction : (JournalBackgroundTransform) -> Unit

internal class RealUpdateBackgroundTransformAction(
    private val accountId: String,
    private val activeEditorToolName: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val draftBackgroundTransform: MutableState<JournalBackgroundTransform?>
) : UpdateBackgroundTransformAction {
    override fun invoke(transform: JournalBackgroundTransform) {
        updateBackgroundTransform(
            accountId,
            activeEditorToolName,
            currentPage,
            draftBackgroundTransform,
            transform
        )
    }
}
