/*
 * Bundles a weekly template export's title, weekly-day flag, slots, self and partner owner labels
 * and duration in milliseconds.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleWeeklyTemplateExportPlan(
    val logTitle: String,
    val weeklyDay: Boolean,
    val slots: List<WeeklyTemplateSlot>,
    val selfOwnerLabel: String,
    val partnerOwnerLabel: String,
    val durationMs: Long,
)
