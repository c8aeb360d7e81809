package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Returns the current value. Reading it during composition makes the caller recompose when the
 * value changes.
 */
private fun MutableState<String>.readStringState(): String = value

/**
 * Same as readStringState, for the media action state.
 */
private fun MutableState<LifeScreenMediaAction>.readMediaActionState(): LifeScreenMediaAction = value

// Photo sheet for a prompt: offers deletion once an image is uploaded, otherwise picking or capturing one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LifeScreenPhotoActionSheet(
    state: LifeScreenPromptUiState,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onPickImage: () -> Unit,
    onCaptureImage: () -> Unit,
    onDeleteImage: (() -> Unit)?,
) {
    val colors = rememberListenBondColors()

    // Swiping down or tapping outside only calls onDismiss. The caller must stop composing the
    // sheet for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.backgroundTop,
        contentColor = colors.textPrimary,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = state.shortLabel,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = state.question,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Close ignores enabled, so the sheet can still be dismissed while the image
                // actions are disabled. It routes through onDismiss like a swipe or scrim tap.
                ListenBondTextAction(
                    onClick = onDismiss,
                    content = { Text(ListenBondStrings.close) },
                )
            }
            // With an uploaded image and a null onDeleteImage, the sheet shows no action button at
            // all, only the header and close action.
            if (state.self.uploaded) {
                onDeleteImage?.let { onClick ->
                    ListenBondSecondaryButton(
                        onClick = onClick,
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(ListenBondStrings.deleteImage, color = colors.textPrimary)
                    }
                }
            } else {
                // Picking from the gallery is the primary action, and capturing is secondary. Both
                // share the same enabled flag.
                ListenBondPrimaryButton(
                    onClick = onPickImage,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(ListenBondStrings.uploadImage)
                }
                ListenBondSecondaryButton(
                    onClick = onCaptureImage,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(ListenBondStrings.takePhoto)
                }
            }
        }
    }
}
