/*
 * Tracks the published hero assets; each replaced set stays in retired for
 * PublishedBitmapGraceMillis before removal, and after release every publish is refused and
 * returns false.
 */
package com.pelvania.mobile.home.hero

import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque

internal class HeroAssetsOwner {
    private var current: HeroAssets? = null
    private var released = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val retired = ArrayDeque<HeroAssets>()

    fun publish(next: HeroAssets): Boolean {
        if (released) {
            recycleUnpublished(next)
            return false
        }
        val previous = current
        current = next
        // Publishing the same instance again retires nothing, so the current set is never queued
        // for removal.
        if (previous != null && previous !== next) {
            retired.addLast(previous)
            mainHandler.postDelayed(
                {
                    retired.remove(previous)
                },
                PublishedBitmapGraceMillis,
            )
        }
        return true
    }

    fun release() {
        released = true
        current = null
        retired.clear()
    }

    private companion object {
        const val PublishedBitmapGraceMillis = 120L
    }
}
