/*
 * Names the editor's modes; four of them carry the id of the element being edited, and Draw's
 * strokeId may be null.
 */
package com.pelvania.mobile.handbook.journal

sealed interface HandnoteEditorMode {
    data object Default : HandnoteEditorMode
    data class Text(val elementId: String) : HandnoteEditorMode
    data object Format : HandnoteEditorMode
    data class Sticker(val elementId: String) : HandnoteEditorMode
    data class Media(val elementId: String) : HandnoteEditorMode
    data class Draw(val strokeId: String?) : HandnoteEditorMode
}
