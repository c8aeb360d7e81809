/*
 * Stores the selected brush style by its name; picking the style already stored leaves the brush
 * session generation unchanged.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BrushStyleSelected(
    private val brushStyleName: MutableState<String>,
    private val brushSessionGeneration: MutableState<Long>
) : (JournalBrushStyle) -> Unit {
    override fun invoke(style: JournalBrushStyle) {
        // A changed brush setting starts a new brush session.
        if (brushStyleName.value != style.name) {
            brushSessionGeneration.value += 1L
        }
        brushStyleName.value = style.name
    }
}
