/*
 * Private no-argument function object that pauses NativeCallViewModel's co-reading preview.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class PauseCoReadingPreviewReference(private val receiver: NativeCallViewModel) : () -> Unit {
    override fun invoke() {
        receiver.pauseCoReadingPreview()
    }
}
