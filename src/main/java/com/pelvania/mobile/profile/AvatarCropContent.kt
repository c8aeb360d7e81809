/*
 * Renders the avatar crop step: a centred preview whose gesture and size callbacks write back into
 * caller-owned State holders, plus cancel and save buttons. Both callbacks and the save path read
 * those holders' current values, not the snapshot taken at composition. Every transform written
 * here passes through clampAvatarCropTransform. Saving needs a loaded bitmap and a measured frame.
 * It sets preparingCrop to lock the save button, then builds the crop file in a coroutine and
 * hands its String result to onConfirm.
 */
package com.pelvania.mobile.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AvatarCropContent(
    displayName: String?,
    transform: MutableState<AvatarCropTransform>,
    sourceBitmap: State<Bitmap?>,
    cropFrameSize: MutableState<IntSize>,
    onBack: () -> Unit,
    state: ProfileSettingsState,
    preparingCrop: MutableState<Boolean>,
    scope: CoroutineScope,
    localErrorMessage: MutableState<String?>,
    onConfirm: (String) -> Unit,
    context: Context,
) {
    // A null display name falls back to a fixed label for the preview.
    val shownName = displayName ?: "我"
    val currentTransform = transform.value
    val currentBitmap = sourceBitmap.value

    // Keeps the transform inside the bounds given by the bitmap and the crop frame.
    val previewTransformGestureHandler = remember(transform, sourceBitmap, cropFrameSize) {
        { next: AvatarCropTransform ->
            transform.value = clampAvatarCropTransform(next, sourceBitmap.value, cropFrameSize.value)
        }
    }

    // Stores the measured crop frame and re-fits the current transform to it.
    val followerOffsetTransformGestureHandler = remember(cropFrameSize, transform, sourceBitmap) {
        { size: IntSize ->
            cropFrameSize.value = size
            // Re-clamping against the new size matters because a transform that fit the old frame
            // may fall outside the new bounds; transform.value is read here instead of
            // currentTransform to avoid clamping a stale snapshot.
            transform.value = clampAvatarCropTransform(transform.value, sourceBitmap.value, size)
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        AvatarCropPreviewSurface(
            shownName,
            currentBitmap,
            currentTransform,
            previewTransformGestureHandler,
            followerOffsetTransformGestureHandler
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            ListenBondSpacing.lg
        ),
        verticalAlignment = Alignment.Top
    ) {
        ListenBondSecondaryButton(
            onClick = onBack,
            modifier = Modifier.weight(1f)
        ) {
            Text("取消")
        }
        // Disabled while an upstream save runs or a crop is being built, so repeated taps cannot
        // launch a second crop.
        val enabled = !state.avatarSaving && !preparingCrop.value
        ListenBondPrimaryButton(
            onClick = {
                val bitmap = sourceBitmap.value
                if (bitmap == null) {
                    localErrorMessage.value = "头像图片还没有准备好，请稍后再试。"
                } else {
                    val cropSize = cropFrameSize.value
                    // A zero or negative size means the size callback has not measured the frame
                    // yet, so there is nothing to crop against.
                    if (cropSize.width <= 0 || cropSize.height <= 0) {
                        localErrorMessage.value = "裁剪区域还没有准备好，请稍后再试。"
                    } else {
                        // Set before launching so the button disables on the next recomposition;
                        // any earlier error is cleared too.
                        preparingCrop.value = true
                        localErrorMessage.value = null
                        scope.launch {
                            // Bitmap and crop size are captured at tap time, but the transform
                            // State is passed whole and read only when the file is built.
                            saveAvatarCrop(
                                onConfirm,
                                context,
                                bitmap,
                                cropSize,
                                transform,
                                preparingCrop,
                                localErrorMessage
                            )
                        }
                    }
                }
            },
            modifier = Modifier.weight(1f),
            enabled = enabled
        ) {
            // When both flags are set, the preparing label takes priority over the saving label.
            Text(
                if (preparingCrop.value) {
                    "处理中..."
                } else if (state.avatarSaving) {
                    "保存中..."
                } else {
                    "保存头像"
                }
            )
        }
    }
}

private fun saveAvatarCrop(
    onConfirm: (String) -> Unit,
    context: Context,
    sourceBitmap: Bitmap,
    cropSize: IntSize,
    transform: MutableState<AvatarCropTransform>,
    preparingCrop: MutableState<Boolean>,
    localErrorMessage: MutableState<String?>
) {
    // An Exception from building the file or from onConfirm ends in the same error message;
    // preparingCrop is reset on both paths so the button re-enables.
    try {
        onConfirm(
            buildAvatarCropFile(
                context,
                sourceBitmap,
                cropSize,
                transform.value
            )
        )
        preparingCrop.value = false
    } catch (_: Exception) {
        localErrorMessage.value = "头像裁剪失败，请重新选择图片。"
        preparingCrop.value = false
    }
}
