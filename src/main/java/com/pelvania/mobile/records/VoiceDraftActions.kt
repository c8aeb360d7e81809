/*
 * Draws the discard and confirm buttons for a voice draft as AnimatedVisibility content, placed in
 * a row with 8dp spacing. Both buttons work only in DRAFT mode. Discard depends on enabled and
 * confirm depends on mutationEnabled, so either can be active without the other. While the voice
 * state is busy, the confirm button's content becomes a spinner.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoiceDraftActions(
    private val enabled: Boolean,
    private val mode: LifeScreenMomentOwnVoiceMode,
    private val onDiscardVoiceDraft: () -> Unit,
    private val mutationEnabled: Boolean,
    private val onConfirmVoiceDraft: () -> Unit,
    private val state: LifeScreenVoiceUiState,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Discard calls onDiscardVoiceDraft directly. For example, with enabled true and mode
            // UPLOADED it stays disabled.
            IconButton(
                onClick = onDiscardVoiceDraft,
                modifier = Modifier.size(48.dp),
                enabled = enabled &&
                    mode == LifeScreenMomentOwnVoiceMode.DRAFT,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = "取消上传语音",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
            // The button's own enabled check ignores busy; only its icon shows the busy state.
            IconButton(
                onClick = onConfirmVoiceDraft,
                modifier = Modifier.size(48.dp),
                enabled = mutationEnabled &&
                    mode == LifeScreenMomentOwnVoiceMode.DRAFT,
            ) {
                // A new VoiceConfirmIcon is built on each recomposition and invoked directly as
                // the button's composable content.
                VoiceConfirmIcon(state = state).invoke()
            }
        }
    }
}
