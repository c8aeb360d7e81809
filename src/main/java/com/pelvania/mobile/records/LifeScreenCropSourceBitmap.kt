/*
 * When invoked, decodes the stored bytes with decodeLifeScreenCropBitmap and returns the result,
 * which may be null.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

private class LifeScreenCropSourceBitmap(
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = decodeLifeScreenCropBitmap(bytes)
}
