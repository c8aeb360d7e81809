/*
 * Sheet positions that AiNoteSheetState maps to vertical pixel anchors.
 */
package com.pelvania.mobile.savedcontent

enum class AiNoteSheetValue {
    Collapsed,
    HalfExpanded,
    Expanded,
}
