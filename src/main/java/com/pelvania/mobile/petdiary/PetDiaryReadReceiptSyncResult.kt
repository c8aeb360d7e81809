/*
 * Outcome of one read receipt sync, as returned by syncReadReceipt.
 */
package com.pelvania.mobile.petdiary

internal enum class PetDiaryReadReceiptSyncResult {
    SENT,
    RETRY,
    DROPPED,
}
