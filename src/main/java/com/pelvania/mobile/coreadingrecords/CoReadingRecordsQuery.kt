/*
 * Paging request: category filter, optional cursor, and a page size defaulting to 20.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordsQuery(
    val category: CoReadingRecordsCategoryFilter = CoReadingRecordsCategoryFilter.ALL,
    val cursor: String? = null,
    val limit: Int = 20,
)
