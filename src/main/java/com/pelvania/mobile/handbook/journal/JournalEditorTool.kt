/*
 * Enumerates the editor's selectable tools, including a NONE value.
 */
package com.pelvania.mobile.handbook.journal

internal enum class JournalEditorTool {
    NONE,
    BRUSH,
    MEDIA,
    STICKER,
    FORMAT,
}
