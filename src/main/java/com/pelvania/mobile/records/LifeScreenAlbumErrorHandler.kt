/*
 * Reports album media errors as a (String) -> Unit callback by handing the message, view model,
 * held states, scope key and capture owner to reportLifeScreenMediaError.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.State

internal class LifeScreenAlbumErrorHandler(
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val viewModel: LifeScreenViewModel,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // Arguments are positional, so this order must match reportLifeScreenMediaError's
        // parameter list.
        reportLifeScreenMediaError(
            viewModel,
            latestSurfaceActive,
            lifeScreenScopeKey,
            latestRouteState,
            latestHistoricalReadOnly,
            captureOwner,
            message
        )
    }
}
