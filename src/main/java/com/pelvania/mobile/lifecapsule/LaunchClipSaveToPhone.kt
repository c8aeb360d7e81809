/*
 * Saves one clip to the phone and reports success or failure through onShowMessage, acting only
 * while the detail surface is active.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context
import androidx.compose.runtime.State

private suspend fun launchClipSaveToPhone(
    context: Context,
    clip: LifeCapsuleClip,
    onShowMessage: (String) -> Unit,
    latestDetailSurfaceActive: State<Boolean>,
) {
    if (!latestDetailSurfaceActive.value) return
    val saved = saveLifeCapsuleClipToPhoneAsync(context, clip)
    // Checked again after the suspending save, because the surface may have closed while it ran.
    if (!latestDetailSurfaceActive.value) return
    onShowMessage(
        if (saved) {
            "这一段已经单独存到手机。"
        } else {
            "这段片段暂时还不能单独保存到手机。"
        },
    )
}
