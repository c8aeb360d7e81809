/*
 * Counts for a pack, unique cards and total acquisitions, both zero by default.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractCardPackSummary(
    val uniqueCardCount: Int = 0,
    val acquisitionCount: Int = 0,
)
