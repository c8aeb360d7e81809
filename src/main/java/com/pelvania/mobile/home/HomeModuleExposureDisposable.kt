/*
 * Effect result whose disposal marks the interaction gate inactive.
 */
package com.pelvania.mobile.home

import androidx.compose.runtime.DisposableEffectResult

internal class HomeModuleExposureDisposable(
    private val interactionGate: HomeInteractionGate,
) : DisposableEffectResult {
    override fun dispose() {
        interactionGate.active = false
    }
}
