package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Camera result callback. It holds State holders rather than plain values, so when the capture
 * returns later, the crop and error paths read the surface, route and read-only flags as they are
 * then, not as they were at launch.
 */
private class LifeScreenCameraResultHandler(
    private val promptType: String,
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
    private val pendingLifeScreenCropDraft: MutableState<PendingLifeScreenCropDraft?>,
    private val viewModel: LifeScreenViewModel
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        // "camera" is passed as the fallback file name for the returned image.
        handleLifeScreenImageResult(
            result = result,
            promptType = promptType,
            fallbackFileName = "camera",
            onImageSelected = lifeScreenCropHandler(
                captureOwner = captureOwner,
                latestSurfaceActive = latestSurfaceActive,
                lifeScreenScopeKey = lifeScreenScopeKey,
                latestRouteState = latestRouteState,
                latestHistoricalReadOnly = latestHistoricalReadOnly,
                pendingLifeScreenCropDraft = pendingLifeScreenCropDraft
            ),
            onError = { message ->
                reportLifeScreenMediaError(
                    viewModel = viewModel,
                    latestSurfaceActive = latestSurfaceActive,
                    lifeScreenScopeKey = lifeScreenScopeKey,
                    latestRouteState = latestRouteState,
                    latestHistoricalReadOnly = latestHistoricalReadOnly,
                    captureOwner = captureOwner,
                    message = message
                )
            }
        )
    }
}
