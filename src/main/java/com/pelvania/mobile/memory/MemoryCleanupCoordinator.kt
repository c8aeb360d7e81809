/*
 * Lets one cleanup run at a time. Requests that arrive meanwhile merge into one pending request,
 * which finishAndTakeNext returns, and both methods work under one lock.
 */
package com.pelvania.mobile.memory

class MemoryCleanupCoordinator {
    private val lock = Any()
    private var running = false
    private var pending: MemoryCleanupRequest? = null

    fun tryStart(request: MemoryCleanupRequest): MemoryCleanupRequest? =
        synchronized(lock) {
            if (!running) {
                running = true
                request
            } else {
                pending = pending?.mergedWith(request) ?: request
                null
            }
        }

    fun finishAndTakeNext(): MemoryCleanupRequest? =
        synchronized(lock) {
            val next = pending
            pending = null
            // Running stays true while a pending request is returned, so the caller must run that
            // request next.
            if (next == null) {
                running = false
            }
            next
        }
}
