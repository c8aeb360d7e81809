/*
 * Effect result that releases the permission manager, media picker and capture launcher when its
 * effect is disposed.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.media.MediaCaptureLauncher
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.media.PermissionManager

private class LifeScreenMediaDisposable(
    private val permissionManager: PermissionManager?,
    private val mediaPickerLauncher: MediaPickerLauncher?,
    private val mediaCaptureLauncher: MediaCaptureLauncher?
) : DisposableEffectResult {
    /**
     * Null members are skipped. The rest are disposed in a fixed order, permission manager first.
     */
    override fun dispose() {
        permissionManager?.dispose()
        mediaPickerLauncher?.dispose()
        mediaCaptureLauncher?.dispose()
    }
}
