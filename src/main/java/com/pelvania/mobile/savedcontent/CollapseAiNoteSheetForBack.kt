/*
 * Awaits the sheet state's collapseForBack, handing back handling to it.
 */
package com.pelvania.mobile.savedcontent

internal suspend fun collapseAiNoteSheetForBack(aiNoteSheetState: AiNoteSheetState) {
    aiNoteSheetState.collapseForBack()
}
