/*
 * Private adapter that passes an Int position to NativeCallViewModel to seek the co-reading
 * preview.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class SeekCoReadingPreviewReference(private val receiver: NativeCallViewModel) : (Int) -> Unit {
    override fun invoke(position: Int) {
        receiver.seekCoReadingPreview(position)
    }
}
