/*
 * Works like finishExportAndReset but always reports failure: finishExport receives false for the
 * scope, and only then are the capture flag cleared and the job reference set to null.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

import kotlinx.coroutines.Job

private fun finishFailedExportAndReset(
    coShootViewModel: CoShootViewModel,
    exportScope: CoShootScope,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    coShootViewModel.finishExport(false, exportScope)
    captureInFlight.value = false
    exportJob.value = null
}
