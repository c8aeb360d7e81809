/*
 * Full-screen composable that blocks the app while the retention state is being confirmed. It has
 * a loading form and an error form, chosen only by whether state.errorMessage is null or blank.
 * The retry callback can be reached only in the error form. The caller must set a new state after
 * a retry to leave the error form.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RelationshipRetentionHydrationGateContent(
    state: RelationshipRetentionState,
    onRetry: () -> Unit
) {
    // Status and navigation bar padding keeps the centered card clear of the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ListenBondSpacing.pageHorizontal),
        contentAlignment = Alignment.Center
    ) {
        // The minimum height keeps the card from shrinking when it switches between the spinner
        // and the button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 240.dp)
                .padding(ListenBondSpacing.xl3),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg)
        ) {
            Surface(
                shape = ListenBondShapes.corner18,
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Box(
                    modifier = Modifier.padding(ListenBondSpacing.lg),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🌙", style = MaterialTheme.typography.headlineSmall)
                }
            }
            // The same errorMessage test is used here, for the body text and for the spinner or
            // button choice. Change all three together so the title, text and action stay in the
            // same form.
            Text(
                text = if (state.errorMessage.isNullOrBlank()) "正在确认关系记录" else "暂时无法确认关系记录",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = if (state.errorMessage.isNullOrBlank()) {
                    "正在同步服务端的保留期限。完成确认前，暂时无法继续使用应用。"
                } else {
                    "请检查网络后重新获取关系记录状态。完成确认前，暂时无法继续使用应用。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            if (state.errorMessage.isNullOrBlank()) {
                CircularProgressIndicator()
            } else {
                // The button shows only when there is an error message. It calls onRetry directly
                // and does no debouncing of its own.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                ) {
                    Text("重新获取")
                }
            }
        }
    }
}
