package com.pelvania.mobile.push

/**
 * 通知记账的准入结果。
 */
data class PelvaniaPushLedgerAdmission(
    val admitted: Boolean,
    val evicted: List<PelvaniaPushLedgerEntry> = emptyList(),
    val resolved: List<PelvaniaPushLedgerEntry> = emptyList()
)
