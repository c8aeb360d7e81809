/*
 * Passes the export outcome for the scope to the view model, then clears the capture flag and sets
 * the stored job to null, so the local state no longer refers to the finished export.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

import kotlinx.coroutines.Job

private fun finishExportAndReset(
    coShootViewModel: CoShootViewModel,
    success: Boolean,
    exportScope: CoShootScope,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    coShootViewModel.finishExport(success, exportScope)
    captureInFlight.value = false
    exportJob.value = null
}
