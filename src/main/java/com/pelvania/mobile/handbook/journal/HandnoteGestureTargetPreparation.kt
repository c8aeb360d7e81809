/*
 * Holds the text-commit flag, the selected element id and the editor tool together.
 */
package com.pelvania.mobile.handbook.journal

internal data class HandnoteGestureTargetPreparation(
    val shouldCommitEditingText: Boolean,
    val selectedElementId: String,
    val editorTool: JournalEditorTool,
)
