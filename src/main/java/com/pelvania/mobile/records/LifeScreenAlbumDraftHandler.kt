/*
 * Turns a picked album photo into a staged crop draft. The handler serves as a plain
 * (LifeScreenPhotoDraft) -> Unit callback and forwards each draft, with the held states, scope
 * key, pending crop holder and capture owner, to stageLifeScreenCropDraft.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class LifeScreenAlbumDraftHandler(
    private val captureOwner: LifeScreenPhotoCaptureOwner,
    private val latestSurfaceActive: State<Boolean>,
    private val lifeScreenScopeKey: String,
    private val latestRouteState: State<LifeScreenRouteState>,
    private val latestHistoricalReadOnly: State<Boolean>,
    private val pendingLifeScreenCropDraft: MutableState<PendingLifeScreenCropDraft?>,
) : (LifeScreenPhotoDraft) -> Unit {
    /**
     * The State holders themselves are passed, so their values are read when a draft arrives
     * rather than when this handler was built.
     */
    override fun invoke(selectedDraft: LifeScreenPhotoDraft) {
            stageLifeScreenCropDraft(
                currentSurfaceActive = latestSurfaceActive,
                currentLifeScreenScopeKey = lifeScreenScopeKey,
                currentRouteState = latestRouteState,
                currentHistoricalReadOnly = latestHistoricalReadOnly,
                pendingCropDraftState = pendingLifeScreenCropDraft,
                captureOwner = captureOwner,
                selectedDraft = selectedDraft
            )
    }
}
