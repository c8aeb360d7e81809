/*
 * On any invocation, whatever the cause, sets the shared cancelled flag so code that polls it can
 * stop.
 */
package com.pelvania.mobile.home.hero

import java.util.concurrent.atomic.AtomicBoolean

internal class HeroCancellationHandle(
    private val cancelled: AtomicBoolean,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        cancelled.set(true)
    }
}
