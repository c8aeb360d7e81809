/*
 * Recycles the source bitmap when its effect is disposed. It holds bitmapLeaseLock so that
 * recycling cannot overlap confirmCrop's encode.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class SourceBitmapRecycler(
    private val bitmapLeaseLock: Any,
    private val sourceBitmap: State<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        synchronized(bitmapLeaseLock) {
            // Null and already recycled bitmaps are skipped, so disposing twice does nothing.
            sourceBitmap.value?.takeIf { bitmap -> !bitmap.isRecycled }?.recycle()
        }
    }
}
