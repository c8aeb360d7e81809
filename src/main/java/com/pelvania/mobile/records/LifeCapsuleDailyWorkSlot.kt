/*
 * One clip entry in a daily work record's slot manifest.
 */
package com.pelvania.mobile.records

data class LifeCapsuleDailyWorkSlot(
    val clipId: String,
    val ownerAccountId: String,
    val slotHour: Int? = null,
    val mediaKey: String,
    val durationMs: Int? = null
)
