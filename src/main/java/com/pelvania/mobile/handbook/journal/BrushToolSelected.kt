/*
 * Stores the selected brush tool by its name, and increments the brush session generation only
 * when a tool with a different name is picked.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BrushToolSelected(
    private val brushToolName: MutableState<String>,
    private val brushSessionGeneration: MutableState<Long>
) : (JournalBrushTool) -> Unit {
    override fun invoke(tool: JournalBrushTool) {
        if (brushToolName.value != tool.name) {
            brushSessionGeneration.value += 1L
        }
        brushToolName.value = tool.name
    }
}
