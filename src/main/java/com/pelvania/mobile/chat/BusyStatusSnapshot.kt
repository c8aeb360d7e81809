/*
 * Groups busy data for one spaceId: own and partner summaries, both nullable, plus notices that
 * default to an empty list.
 */
package com.pelvania.mobile.chat

data class BusyStatusSnapshot(
    val spaceId: String,
    val ownBusyStatus: BusyStatusSummary? = null,
    val partnerBusyStatus: BusyStatusSummary? = null,
    val status: String? = null,
    val checkedAt: String? = null,
    val privateNotices: List<BusyPrivateNotice> = emptyList(),
)
