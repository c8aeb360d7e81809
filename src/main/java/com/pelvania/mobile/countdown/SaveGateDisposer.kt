/*
 * When a Compose DisposableEffect leaves, deactivates the save gate, clears its event, advances
 * its generation, and cancels and drops any job.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.DisposableEffectResult

internal class SaveGateDisposer(
    private val saveGate: CountdownDetailSaveGate
) : DisposableEffectResult {
    override fun dispose() {
        saveGate.active = false
        saveGate.eventId = null
        saveGate.generation += 1L
        saveGate.job?.cancel()
        saveGate.job = null
    }
}
