/*
 * Passes the record id to the State's current handler, which is looked up again on every call.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenCoReadingRecordRelay(
    private val latestOpenCoReadingRecord: State<(String) -> Unit>,
) : (String) -> Unit {
    override fun invoke(recordId: String) {
        latestOpenCoReadingRecord.value(recordId)
    }
}
