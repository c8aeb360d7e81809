/*
 * Holds one process-wide bitmap of the last captured window. An outgoing screen records itself,
 * and a new activity shows its own copy as the swipe-back preview. capture recycles the old bitmap
 * and swaps in the new one under the object's lock, and buildPreviewView copies under the same
 * lock. A later capture's recycle therefore never touches a preview that is on screen.
 */
package com.pelvania.mobile.swipeback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView

internal object SwipeBackActivitySnapshots {
    @Volatile
    private var lastSnapshot: Bitmap? = null

    fun capture(activity: Activity) {
        val window = activity.window ?: return
        val decorView = window.decorView ?: return
        // Bitmap.createBitmap throws on zero width or height, so views that are not laid out or
        // are empty are skipped.
        if (!decorView.isLaidOut || decorView.width <= 0 || decorView.height <= 0) return

        val bitmap = runCatching {
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha. A draw failure leaves the
            // previous snapshot in place.
            Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.RGB_565).also { snapshot ->
                decorView.draw(Canvas(snapshot))
            }
        }.getOrNull() ?: return

        synchronized(this) {
            lastSnapshot?.recycle()
            lastSnapshot = bitmap
        }
    }

    fun buildPreviewView(activity: Activity): ImageView? {
        val bitmap = synchronized(this) {
            lastSnapshot?.copy(lastSnapshot?.config ?: Bitmap.Config.RGB_565, false)
        } ?: return null

        return ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageDrawable(BitmapDrawable(activity.resources, bitmap))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
    }
}
