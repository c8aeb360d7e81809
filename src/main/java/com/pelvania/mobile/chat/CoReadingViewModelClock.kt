/*
 * Supplies the current wall-clock time in epoch milliseconds as a function.
 */
package com.pelvania.mobile.chat

internal object CoReadingViewModelClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
