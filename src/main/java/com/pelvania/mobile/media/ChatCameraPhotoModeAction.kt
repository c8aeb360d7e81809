/*
 * A callable object that selects PHOTO mode through the given callback when invoked.
 */
package com.pelvania.mobile.media

internal class ChatCameraPhotoModeAction(
    private val onSelectMode: (ChatCameraLaunchMode) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectMode(ChatCameraLaunchMode.PHOTO)
    }
}
