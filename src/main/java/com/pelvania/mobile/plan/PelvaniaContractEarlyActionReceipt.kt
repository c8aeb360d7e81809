/*
 * Records one accepted early action by id, kind and acceptance time string.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractEarlyActionReceipt(
    val actionId: String,
    val actionKind: String,
    val acceptedAt: String,
)
