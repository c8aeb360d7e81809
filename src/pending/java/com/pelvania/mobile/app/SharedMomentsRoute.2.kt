package com.pelvania.mobile.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.lifecapsule.coshoot.CoShootExporter
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors for the route and the launcher for the co-shoot export.
internal fun getChromeTab(state: MutableState<SharedMomentsChromeTab>): SharedMomentsChromeTab = state.value

internal fun setFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun getFlag11(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCaptureInFlight14(state: MutableState<Boolean>): Boolean = state.value

internal fun setCaptureInFlight15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getExportJob17(state: MutableState<Job?>): Job? = state.value

private fun getFlag20(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getElapsedMillis23(state: MutableState<Long>): Long = state.value

private fun setElapsedMillis24(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getText25(state: MutableState<String>): String = state.value

private fun getText27(state: MutableState<String>): String = state.value

private fun getSelectedLineId29(state: MutableState<String?>): String? = state.value

private fun getText31(state: MutableState<String>): String = state.value

private fun getFlag33(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag36(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs the export on the IO dispatcher and reports the outcome on the main thread;
// a cancellation is still reported before it is rethrown.
internal fun startCoShootExport(
    enabled: Boolean,
    model: CoShootViewModel,
    scope: CoroutineScope,
    captureInFlight: MutableState<Boolean>,
    coShootState: State<CoShootUiState>,
    appContext: Context,
    currentScopeRef: AtomicReference<CoShootScope?>,
    colors: ListenBondColors,
    exportJob: MutableState<Job?>
) {
    // A second tap is ignored while a capture is in flight or the export status is busy, so only
    // one export job runs at a time.
    if (!enabled || getCaptureInFlight14(captureInFlight) || getCoShootState(coShootState).exportState.status.isBusy()) return
    // Read once, so every callback and outcome below targets the scope that was current at start.
    val exportScope = getCoShootState(coShootState).scope
    // Set before setExportPreparing so a repeated call in between is rejected; it is cleared again
    // if the model refuses to prepare.
    setCaptureInFlight15(captureInFlight, true)
    if (!model.setExportPreparing(exportScope)) {
        setCaptureInFlight15(captureInFlight, false)
        return
    }
    val job = scope.launch(Dispatchers.IO) {
        try {
            // The supplier reads the reference on each call, so the exporter sees scope changes
            // made during the export.
            val exporter = CoShootExporter(appContext, currentScopeSupplier = { currentScopeRef.get() })
            val result = exporter.export(
                state = getCoShootState(coShootState),
                colors = colors,
                onProgressChanged = exportProgressHandler(model, exportScope),
                onStatusChanged = exportErrorHandler(model, exportScope)
            )
            // Outcome handlers update Compose state, so they run on the main thread.
            withContext(Dispatchers.Main.immediate) {
                onExportResult(model, result, exportScope, captureInFlight, exportJob)
            }
        } catch (cause: CancellationException) {
            // Without NonCancellable, withContext in a cancelled coroutine would throw at once and
            // the cancel handler would never run, leaving captureInFlight set.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                onExportCancelled(model, exportScope, captureInFlight, exportJob)
            }
            // Rethrown so the job ends as cancelled rather than completing normally.
            throw cause
        } catch (error: Throwable) {
            withContext(Dispatchers.Main.immediate) {
                onExportFailed(model, exportScope, captureInFlight, exportJob)
            }
        }
    }
    setExportJob(exportJob, job)
}
