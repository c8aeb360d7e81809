/*
 * Adapts cancelExport to a no-argument function, passing the shared export state and job holders
 * on every call.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CancelExportAction(
    private val exportState: MutableState<JournalExportState>,
    private val exportJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        cancelExport(exportState, exportJob)
    }
}
