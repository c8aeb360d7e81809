package com.pelvania.mobile.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * The active flag is captured when the effect is created and is not reread on disposal.
 */
internal class HomeRouteActivityDisposable(
    private val routeSurfaceActive: Boolean,
    private val routeViewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Active loads are cancelled only when the route surface was active at creation; otherwise
        // disposal does nothing.
        if (routeSurfaceActive) {
            routeViewModel.cancelActiveLoads()
        }
    }
}
