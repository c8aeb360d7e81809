/*
 * On effect disposal, closes the gate and bumps its generation so that late save results are
 * dropped. It then cancels and clears the save job.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CountdownSaveDisposable(
    private val saveGate: CountdownCreateSaveGate,
    private val saveJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        saveGate.active = false
        saveGate.generation += 1
        saveJob.value?.cancel()
        saveJob.value = null
    }
}
