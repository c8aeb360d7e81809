/*
 * Applies a finished save's result unless the surface is inactive or the gate marks the save as
 * stale. It then clears the job and saving flag, and either runs the latest onSaved or sets an
 * error message.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

internal class CreateCountdownSaveResult(
    private val latestSurfaceActive: State<Boolean>,
    private val saveGate: CountdownCreateSaveGate,
    private val saveToken: Long,
    private val saveJob: MutableState<Job?>,
    private val saving: MutableState<Boolean>,
    private val latestOnSaved: State<() -> Unit>,
    private val errorMessage: MutableState<String?>,
) : Function1<Result<Long>, Unit> {
    override fun invoke(result: Result<Long>) {
        if (!latestSurfaceActive.value) return
        // A token of 3 fails here after dispose raises the generation to 4, so that stale result
        // is discarded.
        if (!saveGate.active || saveGate.generation != saveToken) return
        saveJob.value = null
        saving.value = false
        if (result.exceptionOrNull() == null) {
            latestOnSaved.value()
        } else {
            errorMessage.value = "保存失败，请稍后重试"
        }
    }
}
