/*
 * Cancels the export for the given scope through the view model, then clears the local capture
 * flag and drops the stored job reference, so neither still points at the cancelled work.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

import kotlinx.coroutines.Job

private fun cancelExportAndReset(
    coShootViewModel: CoShootViewModel,
    exportScope: CoShootScope,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    coShootViewModel.cancelExport(exportScope)
    captureInFlight.value = false
    exportJob.value = null
}
