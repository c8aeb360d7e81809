/*
 * Opens a co-reading record when an id is given, and otherwise falls back to a back request.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackOrCoReadingRecordAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val latestNavigateCoReadingRecord: State<(String) -> Boolean>,
) : (String?) -> Boolean {
    override fun invoke(recordId: String?): Boolean {
        // The elvis branch runs only for a null id, because the navigate lambda returns a non-null
        // Boolean, so a false from it is returned as is.
        return recordId
            ?.let(latestNavigateCoReadingRecord.value)
            ?: latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
    }
}
