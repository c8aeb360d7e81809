/*
 * Setter callback that overwrites the shared recent text style state with the given style, so
 * anything reading that state sees the newest choice.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle

internal class RecentTextStyleSetter(
    private val recentHandnoteTextStyle: MutableState<JournalRecentTextStyle>
) : ((JournalRecentTextStyle) -> Unit) {
    override fun invoke(it: JournalRecentTextStyle) {
        recentHandnoteTextStyle.value = it
    }
}
