package com.pelvania.mobile.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes the background in RGB_565 to halve the bitmap's memory use.
internal suspend fun decodeHomeBackgroundImage(appContext: Context, resId: Int): ImageBitmap? =
    BitmapFactory.Options().run {
        // RGB_565 has no alpha channel; 1080x1920 takes about 4.1 MB instead of 8.3 MB.
        inPreferredConfig = Bitmap.Config.RGB_565
        // A null from a failed decode passes through as a null result.
        BitmapFactory.decodeResource(appContext.resources, resId, this)
    }?.asImageBitmap()
