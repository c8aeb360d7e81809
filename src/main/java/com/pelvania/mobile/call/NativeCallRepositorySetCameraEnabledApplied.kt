/*
 * Turns remote video off before the camera goes off, and on only after the camera comes on.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallRepository.applyCameraEnabled(enabled: Boolean) {
    if (!enabled) {
        setRemoteVideoEnabledCall(false)
    }
    setCameraEnabledCall(enabled)
    if (enabled) {
        setRemoteVideoEnabledCall(true)
    }
}
