package com.pelvania.mobile.ui

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

/** Builds the coroutine block that loads one auth avatar bitmap for Compose remembered state. */
fun loadAuthAvatarBitmapForRemember(
    context: Context,
    normalizedAvatarUri: String,
): suspend CoroutineScope.() -> Bitmap? = {
    loadAuthAvatarBitmap(context, normalizedAvatarUri)
}
