/*
 * Pairs a contract task with an optional warning string, which defaults to null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractTaskAbandonment(
    val task: PelvaniaContractTask,
    val warning: String? = null
)
