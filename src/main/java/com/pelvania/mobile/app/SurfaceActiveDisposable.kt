/*
 * When Compose disposes this effect result, it calls the view model's onSurfaceActive with false
 * and the given owner, marking that owner's surface as no longer active.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.DisposableEffectResult

import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

private class SurfaceActiveDisposable(
    private val coShootViewModel: CoShootViewModel,
    private val surfaceOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        coShootViewModel.onSurfaceActive(false, surfaceOwner)
    }
}
