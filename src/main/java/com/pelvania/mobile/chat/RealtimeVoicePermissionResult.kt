/*
 * Handles the microphone permission result for realtime voice mode. If the chat surface is gone,
 * it leaves the mode. It does nothing if the mode was already exited, leaves the mode with an
 * error if permission was denied, and otherwise starts the session.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

internal class RealtimeVoicePermissionResult(
    private val latestChatSurfaceActive: State<Boolean>,
    private val aiChatViewModel: AiChatViewModel,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // This check comes first, so the mode is exited even when the permission was granted.
        if (!latestChatSurfaceActive.value) {
            aiChatViewModel.exitRealtimeVoiceMode()
            return
        }
        if (!aiChatViewModel.state.value.realtimeVoiceMode) {
            return
        }
        if (!granted) {
            aiChatViewModel.exitRealtimeVoiceMode()
            aiChatViewModel.showError("请先允许麦克风权限。")
            return
        }
        aiChatViewModel.startRealtimeVoiceSession()
    }
}
