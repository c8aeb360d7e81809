package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed

import com.pelvania.mobile.app.ListenBondColors

/**
 * The records list: an inline notice first when any message is pending, then one staggered card
 * per visible record, keyed by record id.
 */
internal class CoReadingModernListContent(
    private val state: CoReadingRecordsUiState,
    private val deepLinkMissingMessage: String?,
    private val playbackErrorMessage: String?,
    private val visibleRecords: List<CoReadingRecord>,
    private val onOpenDetail: (String) -> Unit,
    private val onDeleteAction: (CoReadingRecord, CoReadingRecordDeleteAction) -> Unit,
    private val colors: ListenBondColors,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        if (state.errorMessage != null || deepLinkMissingMessage != null || playbackErrorMessage != null) {
            val notice = CoReadingModernListNotice(state, deepLinkMissingMessage, playbackErrorMessage)
            list.item(key = "co-reading-notice") { notice(this) }
        }
        list.itemsIndexed(visibleRecords, key = CoReadingModernListRecordIdKey::invoke) { index, record ->
            CoReadingModernStaggeredItem(
                record = record,
                index = index,
                deleting = state.deletingRecordId == record.id,
                onOpen = { onOpenDetail(record.id) },
                onDeleteAction = { action -> onDeleteAction(record, action) },
            )
        }
    }
}
