package com.pelvania.mobile.records

/**
 * One labelled fact shown under a world entry, such as its date or status.
 */
data class WorldMetaItem(
    val label: String,
    val value: String,
)
