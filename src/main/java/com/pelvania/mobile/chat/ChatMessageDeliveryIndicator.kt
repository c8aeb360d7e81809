/*
 * Turns a message's raw send-state string into an indicator state and draws it, only for the
 * sender's own messages: a small spinner while pending, a retry button when failed.
 * chatMessageDeliveryIndicatorState is the pure mapping; the slot composable calls it, returns on
 * NONE, and otherwise draws the private indicator followed by a spacer.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Messages from others never get an indicator, whatever their send state.
 */
fun chatMessageDeliveryIndicatorState(sendState: String, mine: Boolean): ChatMessageDeliveryIndicatorState =
    if (!mine) {
        ChatMessageDeliveryIndicatorState.NONE
    } else {
        // Matching ignores surrounding whitespace and case, so " Pending " gives PENDING; any
        // other text, including empty, gives NONE.
        when (sendState.trim().lowercase()) {
            "pending" -> ChatMessageDeliveryIndicatorState.PENDING
            "failed" -> ChatMessageDeliveryIndicatorState.FAILED
            else -> ChatMessageDeliveryIndicatorState.NONE
        }
    }

@Composable
fun ChatMessageDeliveryIndicatorSlot(
    sendState: String,
    mine: Boolean,
    onRetry: (() -> Unit)? = null,
) {
    val state = chatMessageDeliveryIndicatorState(sendState = sendState, mine = mine)
    // Returning here skips the spacer too, so no gap is left beside messages without an indicator.
    if (state == ChatMessageDeliveryIndicatorState.NONE) return
    ChatMessageDeliveryIndicator(state = state, onRetry = onRetry)
    // Fixed 4dp gap after the indicator, emitted only when one is drawn.
    Spacer(modifier = Modifier.width(4.dp))
}

@Composable
private fun ChatMessageDeliveryIndicator(
    state: ChatMessageDeliveryIndicatorState,
    onRetry: (() -> Unit)?,
) {
    // Colours are only used by the pending spinner.
    val colors = rememberListenBondColors()
    when (state) {
        // Unreachable from the slot, which filters NONE, but required for an exhaustive when.
        ChatMessageDeliveryIndicatorState.NONE -> Unit
        ChatMessageDeliveryIndicatorState.PENDING -> {
            // A 24dp box centres the smaller 16dp spinner.
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.textTertiary,
                    strokeWidth = 1.8.dp,
                )
            }
        }
        ChatMessageDeliveryIndicatorState.FAILED -> {
            // Without a retry callback the button is shown but disabled
            IconButton(
                onClick = onRetry ?: {},
                enabled = onRetry != null,
                modifier = Modifier
                    .size(32.dp)
                    .semantics {
                        role = Role.Button
                        // Accessibility label announced for the failed state.
                        contentDescription = "消息发送失败，点击重试"
                    },
            ) {
            }
        }
    }
}
