package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Routes an album pick result. Success stages a crop draft and media errors are reported, with
 * both handlers built afresh on each call. State holders pass through unread, so the handlers can
 * use current values.
 */
private class LifeScreenAlbumResultHandler(
    private val promptType: String,
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
    private val pendingLifeScreenCropDraft: MutableState<PendingLifeScreenCropDraft?>,
    private val viewModel: LifeScreenViewModel,
) : (Result<LifeScreenPhotoDraft>) -> Unit {
    override fun invoke(result: Result<LifeScreenPhotoDraft>) {
        // Marks this result as coming from the album source.
        result.handleLifeScreenImageResult(
            promptType = promptType,
            sourceMode = "album",
            onSuccess = LifeScreenAlbumDraftHandler(
                captureOwner,
                latestSurfaceActive,
                lifeScreenScopeKey,
                latestRouteState,
                latestHistoricalReadOnly,
                pendingLifeScreenCropDraft
            ),
            onMediaError = LifeScreenAlbumErrorHandler(
                captureOwner,
                viewModel,
                latestSurfaceActive,
                lifeScreenScopeKey,
                latestRouteState,
                latestHistoricalReadOnly
            ),
        )
    }
}
