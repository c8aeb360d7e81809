/*
 * Connects an export job's callbacks to the co-shoot view model for the scope the export started
 * in. Progress and status updates run on the main dispatcher. Each ending, whether saved, not
 * saved, cancelled or failed, informs the model first. It then clears the capture-in-flight flag
 * and the stored job.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Main.immediate runs the update at once when already on the main thread, instead of dispatching
 * it.
 */
internal fun exportProgressHandler(model: CoShootViewModel, exportScope: CoShootScope?): suspend (Float) -> Unit =
    { progress -> withContext(Dispatchers.Main.immediate) { model.setExportProgress(progress, exportScope) } }

// The exporter's status change is the step to saving; a scope that is no longer current stops it.
internal fun exportErrorHandler(model: CoShootViewModel, exportScope: CoShootScope?): suspend () -> Unit =
    { withContext(Dispatchers.Main.immediate) { model.setExportSaving(exportScope) } }

internal suspend fun onExportResult(
    model: CoShootViewModel,
    saved: Boolean,
    exportScope: CoShootScope?,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    // An export that was not saved goes to finishExport(false), the same call a failure makes.
    if (saved) startCoShootExportSuccess3(model, exportScope) else model.finishExport(false, exportScope)
    captureInFlight.value = false
    exportJob.value = null
}

internal fun onExportCancelled(
    model: CoShootViewModel,
    exportScope: CoShootScope?,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    // Differs from a failure only in telling the model the export was cancelled.
    model.cancelExport(exportScope)
    captureInFlight.value = false
    exportJob.value = null
}

internal fun onExportFailed(
    model: CoShootViewModel,
    exportScope: CoShootScope?,
    captureInFlight: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    model.finishExport(false, exportScope)
    captureInFlight.value = false
    exportJob.value = null
}

// A job that already ended (its outcome cleared the state) is not kept.
internal fun setExportJob(exportJob: MutableState<Job?>, job: Job) {
    if (job.isActive) exportJob.value = job
}
