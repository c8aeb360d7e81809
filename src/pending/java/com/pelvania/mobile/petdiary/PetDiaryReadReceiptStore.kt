package com.pelvania.mobile.petdiary

/**
 * Storage for queued read receipts, added with enqueue and dropped with remove.
 */
internal interface PetDiaryReadReceiptStore {
    fun enqueue(receipt: PetDiaryReadReceipt)
    fun readAll(): List<PetDiaryReadReceipt>
    fun remove(receipt: PetDiaryReadReceipt)
}
