/*
 * Turns a camera result into either a pending crop draft or a reported media error. The class is a
 * function object that serves as the callback for a `Result<JSONObject>`. `invoke` passes the
 * result to `handleLifeScreenImageResult`, tagged with source "camera". Success goes to a
 * `LifeScreenCaptureDraftHandler`, and failure messages go to `reportLifeScreenMediaError`, both
 * sharing the same state holders.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class LifeScreenCameraResultHandler(
    private val promptType: String,
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
    private val pendingLifeScreenCropDraft: MutableState<PendingLifeScreenCropDraft?>,
    private val viewModel: LifeScreenViewModel
) : (Result<JSONObject>) -> Unit {
    /**
     * Builds a fresh draft handler on every call. It passes the `State` holders themselves, not
     * their values, so the callbacks can read the values current when they run.
     */
    override fun invoke(result: Result<JSONObject>) {
        handleLifeScreenImageResult(
            result = result,
            promptType = promptType,
            source = "camera",
            onReady = LifeScreenCaptureDraftHandler(
                captureOwner,
                latestSurfaceActive,
                lifeScreenScopeKey,
                latestRouteState,
                latestHistoricalReadOnly,
                pendingLifeScreenCropDraft
            ),
            onError = { message ->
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
        )
    }
}
