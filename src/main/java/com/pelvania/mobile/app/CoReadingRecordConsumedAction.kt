/*
 * Clears the pending initial co-reading record id once that same record reports it was consumed.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class CoReadingRecordConsumedAction(
    private val coReadingRecordsInitialRecordId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(consumedRecordId: String) {
        // A different id leaves the pending one untouched, so a stale consume cannot clear a newer
        // request.
        if (coReadingRecordsInitialRecordId.value == consumedRecordId) {
            coReadingRecordsInitialRecordId.value = null
        }
    }
}
