package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Opens one notebook leaf: an index outside the pages does nothing, and the view model is told
 * only when the leaf's section differs from the current page.
 */
internal object RelationshipHandbookLeafNavigator {
    fun openLeafPage(
        pages: List<NotebookRenderedPage>,
        viewModel: RelationshipHandbookViewModel,
        currentLeafKey: MutableState<String>,
        state: State<RelationshipHandbookUiState>,
        page: Int,
    ) {
        val leaf = pages.getOrNull(page) ?: return
        currentLeafKey.value = leaf.stableKey
        if (leaf.section != state.value.currentPage) {
            viewModel.selectPage(leaf.section)
        }
    }
}
