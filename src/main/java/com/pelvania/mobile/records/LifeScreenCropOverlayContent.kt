/*
 * Draws the bottom controls of the life-screen crop overlay: an animated error message above a row
 * that holds a cancel text button and a confirm icon button. Shared crop state comes in through
 * the constructor. The MutableState fields (error, processing flag, frame sizes, transform) are
 * live references, while enabled, cropReady and currentBitmap are fixed values for this instance.
 * Confirm clicks go to a LifeScreenCropOverlayConfirmAction built from that state. Reading
 * processing.value here makes both buttons recompose when it changes, and cancel calls onCancel
 * directly.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.profile.AvatarCropTransform
import kotlinx.coroutines.CoroutineScope

internal class LifeScreenCropOverlayContent(
    private val localError: MutableState<String?>,
    private val colorScheme: ColorScheme,
    private val onCancel: () -> Unit,
    private val enabled: Boolean,
    private val cropReady: Boolean,
    private val processing: MutableState<Boolean>,
    private val currentBitmap: Bitmap?,
    private val bitmapLeaseLock: Any,
    private val scope: CoroutineScope,
    private val cropImageFrameSize: MutableState<IntSize>,
    private val cropFrameSize: MutableState<IntSize>,
    private val onConfirm: (LifeScreenPhotoDraft) -> Unit,
    private val draft: LifeScreenPhotoDraft,
    private val transform: MutableState<AvatarCropTransform>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // Side padding uses the page margin, and navigationBarsPadding keeps the controls above
        // the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    start = ListenBondSpacing.pageHorizontal,
                    top = ListenBondSpacing.md,
                    end = ListenBondSpacing.pageHorizontal,
                    bottom = ListenBondSpacing.xl,
                ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown only while localError holds a message; setting it back to null hides the error
            // block with an animation.
            AnimatedVisibility(visible = localError.value != null) {
                LifeScreenCropOverlayErrorContent(
                    colorScheme = colorScheme,
                    localError = localError,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel needs enabled to be true and processing to be false; for example, enabled
                // = true with processing = true keeps it disabled.
                TextButton(
                    onClick = onCancel,
                    enabled = enabled && !processing.value,
                ) {
                    Text(
                        text = "取消",
                        color = colorScheme.onSurface.copy(alpha = 0.72f),
                    )
                }
                // Confirm also needs cropReady: with enabled true, processing false and cropReady
                // false, it still stays disabled.
                FilledTonalIconButton(
                    onClick = LifeScreenCropOverlayConfirmAction(
                        cropReady = cropReady,
                        currentBitmap = currentBitmap,
                        bitmapLeaseLock = bitmapLeaseLock,
                        scope = scope,
                        localError = localError,
                        cropImageFrameSize = cropImageFrameSize,
                        cropFrameSize = cropFrameSize,
                        processing = processing,
                        onConfirm = onConfirm,
                        draft = draft,
                        transform = transform,
                    ),
                    enabled = enabled && !processing.value && cropReady,
                ) {
                    // The icon is passed the processing state holder, not a snapshot of its value.
                    LifeScreenCropOverlayConfirmIcon(
                        colorScheme = colorScheme,
                        processing = processing,
                    )
                }
            }
        }
    }
}
