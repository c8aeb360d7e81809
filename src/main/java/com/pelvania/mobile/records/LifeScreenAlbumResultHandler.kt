/*
 * Handles the JSON result of an album pick as a (Result<JSONObject>) -> Unit callback. Each result
 * goes to handleLifeScreenImageResult tagged with source "album" and the stored prompt type. A new
 * LifeScreenAlbumDraftHandler serves as onReady and a new LifeScreenAlbumErrorHandler as onError.
 * Both share this handler's capture owner, State holders and scope key. A ready draft is therefore
 * staged for cropping, and a failure is reported through the view model.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class LifeScreenAlbumResultHandler(
    private val promptType: String,
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
    private val pendingLifeScreenCropDraft: MutableState<PendingLifeScreenCropDraft?>,
    private val viewModel: LifeScreenViewModel,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        handleLifeScreenImageResult(
            result = result,
            promptType = promptType,
            source = "album",
            onReady = LifeScreenAlbumDraftHandler(
                captureOwner,
                latestSurfaceActive,
                lifeScreenScopeKey,
                latestRouteState,
                latestHistoricalReadOnly,
                pendingLifeScreenCropDraft
            ),
            onError = LifeScreenAlbumErrorHandler(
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
