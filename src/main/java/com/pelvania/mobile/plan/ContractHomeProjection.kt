/*
 * Groups the task list, slot limit, optional result batch, card pack summary and server time.
 */
package com.pelvania.mobile.plan

internal data class ContractHomeProjection(
    val tasks: List<ContractTaskProjection>,
    val maxActiveSlots: Int,
    val resultBatch: PelvaniaContractResultBatch?,
    val cardPackSummary: PelvaniaContractCardPackSummary,
    val serverTime: String,
)
