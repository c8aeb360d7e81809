/*
 * When the effect leaves composition, disposes the permission manager only if this effect owns it.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.media.PermissionManager

private class PermissionManagerDisposableEffect(
    private val ownsPermissionManager: Boolean,
    private val permissionManager: PermissionManager?,
) : DisposableEffectResult {
    override fun dispose() {
        // A manager passed in without ownership is left running, and a null manager is skipped.
        if (ownsPermissionManager) {
            permissionManager?.dispose()
        }
    }
}
