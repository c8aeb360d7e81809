/*
 * Groups result items under one batch id; acknowledgedAt defaults to null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractResultBatch(
    val resultBatchId: String,
    val items: List<PelvaniaContractResultItem>,
    val acknowledgedAt: String? = null
)
