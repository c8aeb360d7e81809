/*
 * Private no-argument function object that tells NativeCallViewModel to discard its co-reading
 * preview.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class DiscardCoReadingPreviewReference(private val receiver: NativeCallViewModel) : () -> Unit {
    override fun invoke() {
        receiver.discardCoReadingPreview()
    }
}
