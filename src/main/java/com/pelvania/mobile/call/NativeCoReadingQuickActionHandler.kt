/*
 * Maps each quick-action key to one of five callbacks and calls exactly one of them per key.
 */
package com.pelvania.mobile.call

internal class NativeCoReadingQuickActionHandler(
    private val onToggleMicrophone: () -> Unit,
    private val onToggleSpeaker: () -> Unit,
    private val onToggleCamera: () -> Unit,
    private val onSwitchCamera: () -> Unit,
    private val onToggleVideoSurface: () -> Unit,
) : (NativeCallQuickActionKey) -> Unit {
    override fun invoke(action: NativeCallQuickActionKey) {
        // Any other key reaches the else branch and is ignored, so a new key needs its own branch
        // here to have any effect.
        when (action) {
            NativeCallQuickActionKey.MICROPHONE -> onToggleMicrophone()
            NativeCallQuickActionKey.SPEAKER -> onToggleSpeaker()
            NativeCallQuickActionKey.CAMERA -> onToggleCamera()
            NativeCallQuickActionKey.FLIP_CAMERA -> onSwitchCamera()
            NativeCallQuickActionKey.VIDEO_SURFACE -> onToggleVideoSurface()
            else -> Unit
        }
    }
}
