/*
 * Gates a brush commit on a shared Mutex. awaitAdmission locks the mutex and moves the state from
 * WAITING to ADMITTED, returning true. settle moves either state to SETTLED and unlocks only from
 * ADMITTED. Once settled, awaitAdmission returns false without locking.
 */
package com.pelvania.mobile.handbook.journal

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

internal class JournalBrushCommitGate(
    private val mutex: Mutex,
    initiallyAdmitted: Boolean,
) {
    private val state = AtomicInteger(
        if (initiallyAdmitted) {
            ADMITTED
        } else {
            WAITING
        },
    )

    suspend fun awaitAdmission(): Boolean {
        when (state.get()) {
            ADMITTED -> return true
            SETTLED -> return false
        }

        // If settle ran while this call waited for the lock, the compare-and-set fails and the
        // lock is released at once.
        mutex.lock()
        if (state.compareAndSet(WAITING, ADMITTED)) {
            return true
        }

        mutex.unlock()
        return false
    }

    fun settle() {
        if (state.compareAndSet(ADMITTED, SETTLED)) {
            mutex.unlock()
            return
        }

        state.compareAndSet(WAITING, SETTLED)
    }

    private companion object {
        const val WAITING = 0
        const val ADMITTED = 1
        const val SETTLED = 2
    }
}
