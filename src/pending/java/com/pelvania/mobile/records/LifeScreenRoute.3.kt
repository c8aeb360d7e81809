package com.pelvania.mobile.records

private fun readCropDraft(state: androidx.compose.runtime.MutableState<PendingLifeScreenCropDraft?>): PendingLifeScreenCropDraft? {
    return state.value
}

private fun writeCaptureFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCaptureFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun ownerForPrompt(
    promptId: String,
    state: androidx.compose.runtime.State<LifeScreenRouteState>,
    forceTestMode: androidx.compose.runtime.State<Boolean>,
    promptType: String,
): LifeScreenPhotoCaptureOwner? {
    return currentLifeScreenPhotoCaptureOwner(
        promptId,
        state.value,
        forceTestMode.value,
        promptType,
    )
}

/**
 * Takes State holders rather than values so the check reads promptId state, test mode and capture
 * activity when a callback fires, not when it was created.
 */
private fun isCurrentPhotoCaptureOwner(
    photoCaptureActive: androidx.compose.runtime.State<Boolean>,
    promptId: String,
    state: androidx.compose.runtime.State<LifeScreenRouteState>,
    forceTestMode: androidx.compose.runtime.State<Boolean>,
    owner: LifeScreenPhotoCaptureOwner,
): Boolean {
    // The expected owner is rebuilt with the captured owner's promptType, so only the prompt,
    // route state, test mode and capture flag decide whether it still matches.
    return lifeScreenPhotoCaptureOwnerMatches(
        owner,
        ownerForPrompt(promptId, state, forceTestMode, owner.promptType),
        photoCaptureActive.value,
    )
}

internal fun stageLifeScreenCropDraft(
    photoCaptureActive: androidx.compose.runtime.State<Boolean>,
    promptId: String,
    state: androidx.compose.runtime.State<LifeScreenRouteState>,
    forceTestMode: androidx.compose.runtime.State<Boolean>,
    cropDraftState: androidx.compose.runtime.MutableState<PendingLifeScreenCropDraft?>,
    owner: LifeScreenPhotoCaptureOwner,
    draft: LifeScreenPhotoDraft,
) {
    // If either check fails, nothing is written and any draft already staged stays as it is.
    if (
        isCurrentPhotoCaptureOwner(photoCaptureActive, promptId, state, forceTestMode, owner) &&
        lifeScreenPhotoCaptureOwnerCanStage(owner)
    ) {
        // The owner's capsule date and snapshot id take precedence over the draft's own values.
        setCropDraft(
            cropDraftState,
            PendingLifeScreenCropDraft(
                owner,
                draft.copy(
                    productDate = owner.capsuleDate ?: draft.productDate,
                    promptSnapshotId = owner.promptSnapshotId ?: draft.promptSnapshotId,
                ),
            ),
        )
    }
}

internal fun reportLifeScreenMediaError(
    viewModel: LifeScreenViewModel,
    photoCaptureActive: androidx.compose.runtime.State<Boolean>,
    promptId: String,
    state: androidx.compose.runtime.State<LifeScreenRouteState>,
    forceTestMode: androidx.compose.runtime.State<Boolean>,
    owner: LifeScreenPhotoCaptureOwner,
    message: String,
) {
    // An error from an owner that no longer matches is dropped without being shown.
    if (isCurrentPhotoCaptureOwner(photoCaptureActive, promptId, state, forceTestMode, owner)) {
        viewModel.showLifeScreenError(message)
    }
}
