/*
 * Predicate matching read receipts whose diaryId exactly equals the stored id.
 */
package com.pelvania.mobile.petdiary

internal class PendingReadReceiptKeyFilter(private val normalizedDiaryId: String) : (PetDiaryReadReceipt) -> Boolean {
    override fun invoke(receipt: PetDiaryReadReceipt): Boolean = receipt.diaryId == normalizedDiaryId
}
