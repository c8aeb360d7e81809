package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.profile.AvatarCropTransform
import kotlinx.coroutines.CoroutineScope

// The crop overlay's error banner: the local error text, in the scheme's error colour.
@Composable
internal fun LifeScreenCropOverlayErrorContent(colorScheme: ColorScheme, localError: MutableState<String?>) {
    Text(text = localError.value.orEmpty(), color = colorScheme.error)
}

// The confirm button's content: a spinner while the crop is encoded, else a check mark.
@Composable
internal fun LifeScreenCropOverlayConfirmIcon(colorScheme: ColorScheme, processing: MutableState<Boolean>) {
    if (processing.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colorScheme.primary, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Check, contentDescription = "确认裁剪")
    }
}

// The confirm button's click: crops with the state holders' values at that moment.
internal class LifeScreenCropOverlayConfirmAction(
    private val cropReady: Boolean,
    private val currentBitmap: Bitmap?,
    private val bitmapLeaseLock: Any,
    private val scope: CoroutineScope,
    private val localError: MutableState<String?>,
    private val cropImageFrameSize: MutableState<IntSize>,
    private val cropFrameSize: MutableState<IntSize>,
    private val processing: MutableState<Boolean>,
    private val onConfirm: (LifeScreenPhotoDraft) -> Unit,
    private val draft: LifeScreenPhotoDraft,
    private val transform: MutableState<AvatarCropTransform>,
) : () -> Unit {
    override fun invoke() = confirmCrop(
        cropReady, currentBitmap, bitmapLeaseLock, scope, localError, cropImageFrameSize,
        cropFrameSize, processing, onConfirm, draft, transform,
    )
}
