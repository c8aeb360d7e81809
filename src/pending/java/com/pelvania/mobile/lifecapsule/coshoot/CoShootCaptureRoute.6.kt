package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.listenBondMediaBaseSurface
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource
import com.pelvania.mobile.lifecapsule.LoopingVideoPreview

// Capture preview: a looping frame with its hour caption, an optional error banner,
// and the cancel and confirm controls.

@Composable
private fun CoShootCapturePreview(
    key: CoShootSlotKey,
    previewUri: String,
    captureStatus: CoShootCaptureStatus,
    retryAllowed: Boolean,
    confirmationInProgress: Boolean,
    confirmationError: String?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(listenBondMediaBaseSurface()),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fixed 16:9 frame is centered, and the clip gives the video and caption the same
        // rounded corners.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(ListenBondShapes.corner14),
            contentAlignment = Alignment.Center,
        ) {
            // The preview plays with sound.
            LoopingVideoPreview(
                source = LifeCapsuleResolvedVideoSource(previewUri),
                muted = false,
                modifier = Modifier.fillMaxSize(),
            )
            // The caption is drawn after the video so it renders on top of it.
            CoShootTimeCaptionOverlay(key.hour, Modifier.fillMaxSize())
        }
        // The banner appears only when there is a message. It is lifted 96dp above the
        // navigation-bar inset because the control row shares the BottomCenter anchor.
        confirmationError?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 96.dp),
                shape = ListenBondShapes.corner12,
                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.94f),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(
                        horizontal = ListenBondSpacing.lg,
                        vertical = ListenBondSpacing.sm,
                    ),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = ListenBondTypeScale.font11,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    horizontal = ListenBondSpacing.pageHorizontal,
                    vertical = ListenBondSpacing.xl3,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.86f),
            ) {
                // Cancel is disabled during confirmation, so the preview cannot be dismissed while
                // a confirm is pending.
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "取消" },
                    enabled = !confirmationInProgress,
                ) {
                    // The button's semantics carries the label, so the icon stays silent to avoid
                    // a second readout.
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                    )
                }
            }
            // Confirm is disabled while a confirmation runs, and a FAILED capture can only be sent
            // again when retryAllowed is true.
            FilledTonalIconButton(
                onClick = onConfirm,
                modifier = Modifier
                    .size(56.dp)
                    .semantics {
                        // The spoken label depends on status: a FAILED capture gets the retry
                        // wording, otherwise the confirm wording. The hour is zero-padded, so hour
                        // 7 reads "07:00".
                        contentDescription = if (captureStatus == CoShootCaptureStatus.FAILED) {
                            "重试上传${key.date} ${String.format("%02d:00", key.hour)}拍摄"
                        } else {
                            "确认${key.date} ${String.format("%02d:00", key.hour)}拍摄"
                        }
                    },
                enabled = !confirmationInProgress &&
                    (captureStatus != CoShootCaptureStatus.FAILED || retryAllowed),
            ) {
                // The spinner takes the check's place inside the same 56dp button, so the controls
                // keep their size.
                if (confirmationInProgress) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                } else {
                    // Described by the button's semantics, like the cancel icon.
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                    )
                }
            }
        }
    }
}
