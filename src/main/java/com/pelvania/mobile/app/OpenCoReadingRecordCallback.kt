/*
 * Forwards the record id to whichever open handler the State holds when invoked.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenCoReadingRecordCallback(
    private val latestOpenCoReadingRecord: State<(String) -> Unit>
) : (String) -> Unit {
    override fun invoke(recordId: String) {
        latestOpenCoReadingRecord.value.invoke(recordId)
    }
}
