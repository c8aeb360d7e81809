/*
 * Supplies the current wall-clock time in milliseconds, read from System.currentTimeMillis on each
 * call.
 */
package com.pelvania.mobile.chat

private class CurrentTimeMillisReference : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
