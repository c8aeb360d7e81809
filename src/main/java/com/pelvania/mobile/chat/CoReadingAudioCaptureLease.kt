/*
 * Grants audio capture to one holder object at a time, compared by identity, and stores an owner
 * key beside it.
 */
package com.pelvania.mobile.chat

internal class CoReadingAudioCaptureLease {
    private val lock = Any()
    private var holder: Any? = null
    private var ownerKey: String? = null

    fun tryAcquire(nextHolder: Any, nextOwnerKey: String): Boolean {
        synchronized(lock) {
            val currentHolder = holder
            // Another holder is refused, but the current holder may acquire again and replace its
            // owner key.
            if (currentHolder != null && currentHolder !== nextHolder) {
                return false
            }
            holder = nextHolder
            ownerKey = nextOwnerKey
            return true
        }
    }

    fun release(releasingHolder: Any, releasingOwnerKey: String) {
        synchronized(lock) {
            // A release with a stale holder or owner key does nothing.
            if (holder === releasingHolder && ownerKey == releasingOwnerKey) {
                holder = null
                ownerKey = null
            }
        }
    }
}
