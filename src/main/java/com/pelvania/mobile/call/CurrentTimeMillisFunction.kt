/*
 * Supplies the current wall-clock time in milliseconds as a plain function object.
 */
package com.pelvania.mobile.call

internal object CurrentTimeMillisFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
