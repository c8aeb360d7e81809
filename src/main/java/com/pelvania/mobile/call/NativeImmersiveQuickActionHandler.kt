/*
 * Maps microphone, speaker, camera and camera-flip keys to four callbacks, one per key.
 */
package com.pelvania.mobile.call

internal class NativeImmersiveQuickActionHandler(
    private val onToggleMicrophone: () -> Unit,
    private val onToggleSpeaker: () -> Unit,
    private val onToggleCamera: () -> Unit,
    private val onSwitchCamera: () -> Unit,
) : (NativeCallQuickActionKey) -> Unit {
    override fun invoke(action: NativeCallQuickActionKey) {
        // Unlike the co-reading handler, VIDEO_SURFACE has no branch here, so it and any other key
        // fall to else and do nothing.
        when (action) {
            NativeCallQuickActionKey.MICROPHONE -> onToggleMicrophone()
            NativeCallQuickActionKey.SPEAKER -> onToggleSpeaker()
            NativeCallQuickActionKey.CAMERA -> onToggleCamera()
            NativeCallQuickActionKey.FLIP_CAMERA -> onSwitchCamera()
            else -> Unit
        }
    }
}
