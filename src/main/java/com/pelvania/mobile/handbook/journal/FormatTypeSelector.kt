/*
 * Adapts selectFormatType into a one-argument callback. The chosen JournalBackgroundType arrives
 * with each call and goes last, after the account id and the three captured state holders.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class FormatTypeSelector(
    private val currentAccountId: String,
    private val activeEditorToolName: MutableState<String?>,
    private val currentPage: MutableState<JournalPage>,
    private val draftBackgroundType: MutableState<JournalBackgroundType>
) : (JournalBackgroundType) -> Unit {
    /**
     * Nothing is kept between calls, and each value is forwarded straight through.
     */
    override fun invoke(backgroundType: JournalBackgroundType) {
        selectFormatType(
            currentAccountId,
            activeEditorToolName,
            currentPage,
            draftBackgroundType,
            backgroundType
        )
    }
}
