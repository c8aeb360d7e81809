/*
 * Bundles one page of records with its paging state; category labels default to empty and gender
 * to null.
 */
package com.pelvania.mobile.coreadingrecords

internal data class CachedCoReadingRecordsPage(
    val records: List<CoReadingRecord>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val categoryLabels: Map<CoReadingRecordsCategoryFilter, String> = emptyMap(),
    val otherUserGender: CoReadingRecordGender? = null
)
