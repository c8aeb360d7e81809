/*
 * Draws the content of the draft confirm button: a small progress spinner while the voice state is
 * busy, otherwise a check icon in the primary colour.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoiceConfirmIcon(
    private val state: LifeScreenVoiceUiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (state.busy) {
            // The 24dp size with a 2dp stroke keeps the spinner close to the footprint of the icon
            // it replaces.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // The content description gives screen readers a label for the confirm action.
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = "确认上传语音",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
