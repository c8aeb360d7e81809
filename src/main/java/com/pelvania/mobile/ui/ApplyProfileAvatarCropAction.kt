/*
 * Commits a pending avatar crop draft into the confirmed avatar state, then closes the cropper and
 * clears the draft. The constructor receives Compose state holders shared with the screen. On each
 * invocation, the draft URI, bitmap and frame size are read first. Only when all three are usable
 * are they copied over; the revision is then bumped and the uploaded-avatar fields are reset.
 */
package com.pelvania.mobile.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.coerceForAvatarCrop

internal class ApplyProfileAvatarCropAction(
    private val profileAvatarDraftUriDelegate: MutableState<String?>,
    private val profileAvatarDraftBitmapDelegate: State<Bitmap?>,
    private val profileAvatarDraftCropFrameSizeDelegate: MutableState<IntSize>,
    private val profileAvatarUriDelegate: MutableState<String?>,
    private val profileAvatarDraftTransformDelegate: MutableState<AvatarCropTransform>,
    private val profileAvatarTransformDelegate: MutableState<AvatarCropTransform>,
    private val profileAvatarConfirmedCropFrameSizeDelegate: MutableState<IntSize>,
    private val profileAvatarRevisionDelegate: MutableIntState,
    private val uploadedProfileAvatarRevisionDelegate: MutableIntState,
    private val uploadedProfileAvatarAccountIdDelegate: MutableState<String>,
    private val uploadedProfileAvatarEndpointIdDelegate: MutableState<String>,
    private val uploadedProfileAvatarMediaKeyDelegate: MutableState<String?>,
    private val profileAvatarCropOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val draftUri = profileAvatarDraftUriDelegate.value
        val draftBitmap = profileAvatarDraftBitmapDelegate.value
        val draftFrameSize = profileAvatarDraftCropFrameSizeDelegate.value
        // A missing URI or bitmap, or a zero width or height (for example the IntSize.Zero a reset
        // leaves behind), skips the commit and keeps the confirmed avatar as it was.
        if (draftUri != null && draftBitmap != null && draftFrameSize.width > 0 && draftFrameSize.height > 0) {
            profileAvatarUriDelegate.value = draftUri
            // The draft transform is coerced against this bitmap and frame size before it is
            // stored, not copied as is.
            profileAvatarTransformDelegate.value =
                profileAvatarDraftTransformDelegate.value.coerceForAvatarCrop(draftBitmap, draftFrameSize)
            profileAvatarConfirmedCropFrameSizeDelegate.value = draftFrameSize
            // Each commit gets a distinct revision, e.g. 3 becomes 4, while the uploaded revision
            // is set to -1.
            profileAvatarRevisionDelegate.intValue += 1
            uploadedProfileAvatarRevisionDelegate.intValue = -1
            uploadedProfileAvatarAccountIdDelegate.value = ""
            uploadedProfileAvatarEndpointIdDelegate.value = ""
            uploadedProfileAvatarMediaKeyDelegate.value = null
        }
        // These resets run on both paths, so a rejected draft is also discarded; they match
        // ResetProfileAvatarDraftAction.
        profileAvatarCropOpenDelegate.value = false
        profileAvatarDraftUriDelegate.value = null
        profileAvatarDraftTransformDelegate.value = AvatarCropTransform()
        profileAvatarDraftCropFrameSizeDelegate.value = IntSize.Zero
    }
}
