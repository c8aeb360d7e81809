/*
 * Holds at most one positive physical-back transaction id. begin replaces any held id, take
 * returns the id and clears it, and clear discards it.
 */
package com.pelvania.mobile.swipeback

/**
 * 持有当前物理返回事务的 id；take 取出后即清空。
 */
internal class SwipeBackPhysicalTransactionGate {
    var activeTransactionId: Long? = null
        private set

    fun begin(transactionId: Long) {
        // An id of 0 or below throws IllegalArgumentException and leaves the held id unchanged.
        require(transactionId > 0L) { "Physical back transaction id must be positive." }
        activeTransactionId = transactionId
    }

    fun take(): Long? = activeTransactionId.also { activeTransactionId = null }

    fun clear() {
        activeTransactionId = null
    }
}
