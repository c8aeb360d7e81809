/*
 * Groups one date's monthly slots together with its weekday as an integer.
 */
package com.pelvania.mobile.records

data class LifeCapsuleMonthlyDay(
    val productDate: String,
    val weekday: Int,
    val slots: List<LifeCapsuleMonthlySlot>
)
