/*
 * Groups a list of entries under one key, with month and day labels.
 */
package com.pelvania.mobile.records

data class WorldTimelineSection(
    val key: String,
    val monthLabel: String,
    val dayLabel: String,
    val entries: List<WorldEntry>,
)
