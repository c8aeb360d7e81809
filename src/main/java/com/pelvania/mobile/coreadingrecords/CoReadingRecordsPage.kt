/*
 * One page of records with paging state; categoryLabels maps filters to labels and is empty by
 * default.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordsPage(
    val records: List<CoReadingRecord>,
    val hasMore: Boolean,
    val nextCursor: String?,
    val categoryLabels: Map<CoReadingRecordsCategoryFilter, String> = emptyMap(),
)
