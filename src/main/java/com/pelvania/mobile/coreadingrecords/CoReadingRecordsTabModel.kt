/*
 * Holds one tab entry: the tab, its display label and an integer count.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordsTabModel(
    val tab: CoReadingRecordsTab,
    val label: String,
    val count: Int
)
