/*
 * Connects chat route actions to the view model and gates realtime voice behind microphone
 * permission. Voice mode is entered before the permission prompt, and the permission callback
 * checks that the mode is still active before acting.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.media.PermissionManager

internal class AiChatRouteActivityController(
    private val aiChatViewModel: AiChatViewModel
) {
    /**
     * When unset, starting realtime voice only shows an error.
     */
    var permissionManager: PermissionManager? = null

    fun startRealtimeVoiceSession() {
        val manager = permissionManager
        if (manager == null) {
            aiChatViewModel.showError("当前设备暂不支持实时语音。")
            return
        }
        aiChatViewModel.enterRealtimeVoiceMode()
        // If the user left voice mode while the prompt was open, the callback does nothing. A
        // denial exits the mode and shows an error.
        manager.ensureMicrophonePermission { granted ->
            if (!aiChatViewModel.state.value.realtimeVoiceMode) {
                return@ensureMicrophonePermission
            }
            if (!granted) {
                aiChatViewModel.exitRealtimeVoiceMode()
                aiChatViewModel.showError("请先允许麦克风权限。")
                return@ensureMicrophonePermission
            }
            aiChatViewModel.startRealtimeVoiceSession()
        }
    }

    fun stopRealtimeVoiceSession() {
        aiChatViewModel.exitRealtimeVoiceMode()
    }

    fun load() {
        aiChatViewModel.load()
    }
}
