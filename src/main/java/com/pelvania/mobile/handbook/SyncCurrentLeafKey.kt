/*
 * Aligns the current leaf key with the selected section. The key is empty when there are no pages,
 * the first leaf of the selected section when the shown leaf belongs elsewhere, and otherwise the
 * shown leaf's key.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun syncCurrentLeafKey(
    notebookPages: List<NotebookRenderedPage>,
    currentLeafPage: NotebookRenderedPage,
    firstPageForSelectedSection: Int,
    currentLeafKey: MutableState<String>,
    uiState: State<RelationshipHandbookUiState>
) {
    if (notebookPages.isEmpty()) {
        currentLeafKey.value = ""
        return
    }
    if (currentLeafPage.section != uiState.value.currentPage) {
        // An out-of-range index such as -1 yields null, which leaves an empty key.
        val firstPage = notebookPages.getOrNull(firstPageForSelectedSection)
        currentLeafKey.value = firstPage?.stableKey.orEmpty()
        return
    }
    // Writing only on a change avoids a needless state update.
    if (currentLeafKey.value != currentLeafPage.stableKey) {
        currentLeafKey.value = currentLeafPage.stableKey
    }
}
