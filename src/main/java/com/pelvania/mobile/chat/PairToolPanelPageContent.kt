package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One page of the tool panel pager. */
@Composable
internal fun PagerScope.PairToolPanelPageContent(
    model: PairToolSheetModel,
    pages: List<List<PairToolTileModel>>,
    toolBusy: Boolean,
    onAction: (PairToolActionKey) -> Unit,
    pageIndex: Int,
) {
    // An index past the last page yields an empty grid rather than throwing.
    PairToolTileGrid(
        model.columns,
        pages.getOrNull(pageIndex).orEmpty(),
        Modifier.fillMaxSize()
    ) {
        // The decision wheel stays usable while another tool is busy.
        if (!toolBusy || it.key == PairToolActionKey.DECISION_WHEEL) onAction(it.key)
    }
}
