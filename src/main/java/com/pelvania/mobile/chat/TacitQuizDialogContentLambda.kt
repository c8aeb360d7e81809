/*
 * Lays out an error row with the message on the left, clamped to three lines with an ellipsis, and
 * a retry button on the right. The button calls onRetry directly. It is enabled only when none of
 * the loading, submitting or advancing flags on the shared dialog state is set. So a retry cannot
 * start while another quiz request runs.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing

private class TacitQuizDialogContentLambda(
    private val message: String,
    private val onRetry: () -> Unit,
    private val state: TacitQuizDialogState
) {
    @Composable
    fun Content() {
        // The padding is fixed here, while the gap between message and button comes from
        // ListenBondSpacing.md.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
        ) {
            // weight(1f) gives the message whatever width the button leaves, so a long message is
            // cut short instead of pushing the retry button out of the row.
            Text(
                message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // Retry stays disabled while any quiz request is in flight.
            TextButton(
                onClick = onRetry,
                enabled = !state.loading && !state.submitting && !state.advancing,
                content = { Text("重试") }
            )
        }
    }
}
