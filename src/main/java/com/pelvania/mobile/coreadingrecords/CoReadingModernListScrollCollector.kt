/*
 * Asks for the next page when an emitted visible index comes within two items of the end, as long
 * as more exist and no load is running.
 */
package com.pelvania.mobile.coreadingrecords

import kotlinx.coroutines.flow.FlowCollector

internal class CoReadingModernListScrollCollector(
    private val visibleRecords: List<CoReadingRecord>,
    private val state: CoReadingRecordsUiState,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 records lastIndex is 19, so any index from 17 up triggers a load. With one or
        // two records, even -1 passes the index check.
        if (
            visibleRecords.isNotEmpty() &&
            state.hasMore &&
            !state.loadingMore &&
            value >= visibleRecords.lastIndex - 2
        ) {
            onLoadMore()
        }
    }
}
