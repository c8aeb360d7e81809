/*
 * Packages a fallback to the default profile avatar as a no-argument callback. It holds fourteen
 * state holders: the shown avatar URI and revision; the uploaded avatar's revision, account id,
 * endpoint id and media key; the crop-open flag and the confirmed transform and frame size; the
 * draft URI, transform and frame size; and the error and helper texts. On invoke it passes every
 * holder by name to useDefaultProfileAvatar and does nothing else, so any state change is decided
 * there.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import com.pelvania.mobile.profile.AvatarCropTransform

internal class UseDefaultProfileAvatarAction(
    private val profileAvatarUri: MutableState<String>,
    private val profileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarRevision: MutableIntState,
    private val uploadedProfileAvatarAccountId: MutableState<String>,
    private val uploadedProfileAvatarEndpointId: MutableState<String>,
    private val uploadedProfileAvatarMediaKey: MutableState<String>,
    private val profileAvatarCropOpen: MutableState<Boolean>,
    private val profileAvatarTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarConfirmedCropFrameSize: MutableState<IntSize>,
    private val profileAvatarDraftUri: MutableState<String>,
    private val profileAvatarDraftTransform: MutableState<AvatarCropTransform>,
    private val profileAvatarDraftCropFrameSize: MutableState<IntSize>,
    private val errorText: MutableState<String>,
    private val helperText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the many same-typed MutableState<String> and MutableIntState
        // holders from being swapped by position. A holder added to the constructor must also be
        // passed here.
        useDefaultProfileAvatar(
            profileAvatarUri = profileAvatarUri,
            profileAvatarRevision = profileAvatarRevision,
            uploadedProfileAvatarRevision = uploadedProfileAvatarRevision,
            uploadedProfileAvatarAccountId = uploadedProfileAvatarAccountId,
            uploadedProfileAvatarEndpointId = uploadedProfileAvatarEndpointId,
            uploadedProfileAvatarMediaKey = uploadedProfileAvatarMediaKey,
            profileAvatarCropOpen = profileAvatarCropOpen,
            profileAvatarTransform = profileAvatarTransform,
            profileAvatarConfirmedCropFrameSize = profileAvatarConfirmedCropFrameSize,
            profileAvatarDraftUri = profileAvatarDraftUri,
            profileAvatarDraftTransform = profileAvatarDraftTransform,
            profileAvatarDraftCropFrameSize = profileAvatarDraftCropFrameSize,
            errorText = errorText,
            helperText = helperText,
        )
    }
}
