/*
 * Private no-argument function object that starts playback of NativeCallViewModel's co-reading
 * preview.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class PlayCoReadingPreviewReference(private val receiver: NativeCallViewModel) : () -> Unit {
    override fun invoke() {
        receiver.playCoReadingPreview()
    }
}
