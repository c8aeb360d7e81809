/*
 * Hands out one capture lease per application context, kept in a weak map guarded by a lock.
 */
package com.pelvania.mobile.chat

import android.content.Context
import java.util.WeakHashMap

internal object CoReadingAudioCaptureLeaseRegistry {
    private val lock = Any()
    private val leases = WeakHashMap<Context, CoReadingAudioCaptureLease>()

    fun forContext(context: Context): CoReadingAudioCaptureLease {
        // Keying by the application context makes every context of the same app share one lease.
        val applicationContext = context.applicationContext
        return synchronized(lock) {
            leases.getOrPut(applicationContext) { CoReadingAudioCaptureLease() }
        }
    }
}
