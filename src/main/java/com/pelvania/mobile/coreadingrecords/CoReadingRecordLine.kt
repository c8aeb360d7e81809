/*
 * One indexed text line of a record, with nullable millisecond start and end times.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordLine(
    val index: Int,
    val text: String,
    val startMs: Long?,
    val endMs: Long?,
    val segmentId: String? = null,
)
