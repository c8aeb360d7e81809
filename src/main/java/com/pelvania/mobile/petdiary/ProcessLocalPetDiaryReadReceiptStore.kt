/*
 * Keeps pending read receipts in memory, one per key, behind a single lock: enqueue replaces any
 * receipt with the same key, remove deletes by key, and readAll returns a new list ordered by
 * queue time, then by key.
 */
package com.pelvania.mobile.petdiary

internal class ProcessLocalPetDiaryReadReceiptStore(
    initial: List<PetDiaryReadReceipt> = emptyList()
) : PetDiaryReadReceiptStore {
    private val lock = Any()
    private val receipts = LinkedHashMap<String, PetDiaryReadReceipt>()

    init {
        initial.forEach { receipts[it.key] = it }
    }

    override fun readAll(): List<PetDiaryReadReceipt> = synchronized(lock) {
        receipts.values.sortedWith(compareBy(PetDiaryReadReceipt::queuedAtEpochMs, PetDiaryReadReceipt::key))
    }

    override fun enqueue(receipt: PetDiaryReadReceipt) {
        synchronized(lock) {
            receipts[receipt.key] = receipt
        }
    }

    override fun remove(receipt: PetDiaryReadReceipt) {
        synchronized(lock) {
            receipts.remove(receipt.key)
        }
    }
}
