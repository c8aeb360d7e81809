/*
 * Tallies results by outcome, each count defaulting to zero.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractResultBatchSummary(
    val pendingDrawCount: Int = 0,
    val acquiredCardCount: Int = 0,
    val failureCount: Int = 0,
    val systemTerminationCount: Int = 0
) {
    /**
     * Summed again on every read, e.g. 2+1+0+1 gives 4.
     */
    val totalCount: Int
        get() = pendingDrawCount + acquiredCardCount + failureCount + systemTerminationCount
}
