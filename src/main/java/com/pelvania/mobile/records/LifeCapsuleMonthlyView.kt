/*
 * Carries one month's Life Capsule days with its weekday, timezone and optional segment id.
 */
package com.pelvania.mobile.records

data class LifeCapsuleMonthlyView(
    val month: String,
    val weekday: Int,
    val timezone: String,
    val relationshipSegmentId: String?,
    val days: List<LifeCapsuleMonthlyDay>,
)
