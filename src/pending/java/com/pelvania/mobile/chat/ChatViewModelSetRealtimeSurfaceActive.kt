/*
 * Tells the transport coordinator whether the realtime surface is active. On deactivation it
 * empties the typing and indicator sets and clears the metrics overlay, while activation publishes
 * the overlay.
 */
package com.pelvania.mobile.chat

/** 切换实时界面的活跃状态；失活时清空正在输入和实时指示的人员集合。 */
fun ChatViewModel.chatViewModelSetRealtimeSurfaceActiveOriginal(active: Boolean) {
    transportCoordinator.setSurfaceActive(active)
    if (!active) {
        updateChatState { latestState ->
            latestState.copy(typingByPersonKey = emptySet(), realtimeIndicatorPersonKeys = emptySet())
        }
    }
    if (active) {
        publishTransportMetricsOverlay()
    } else {
        clearTransportMetricsOverlay()
    }
}
