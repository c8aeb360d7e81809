/*
 * DisposableEffect result that disposes the media picker launcher when the effect leaves
 * composition; a null launcher is skipped.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.media.MediaPickerLauncher

class MediaPickerDisposable(private val mediaPickerLauncher: MediaPickerLauncher?) : DisposableEffectResult {
    override fun dispose() {
        this.mediaPickerLauncher?.dispose()
    }
}
