/*
 * Records one acquisition: the card design, its source task, and completion and acquisition times
 * as label strings.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractAcquisitionRecord(
    val acquisitionId: String,
    val cardDesignId: String,
    val sourceTaskTitle: String,
    val sourceTaskKind: PelvaniaContractPlanKind,
    val sourceTaskCreatedAtLabel: String,
    val completedAtLabel: String,
    val acquiredAtLabel: String
)
