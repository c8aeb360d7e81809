/*
 * A callable object that selects VIDEO mode through the given callback when invoked.
 */
package com.pelvania.mobile.media

internal class ChatCameraVideoModeAction(
    private val onSelectMode: (ChatCameraLaunchMode) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectMode(ChatCameraLaunchMode.VIDEO)
    }
}
