/*
 * Supplier that reads System.currentTimeMillis again on each invoke, giving epoch milliseconds.
 */
package com.pelvania.mobile.call

private object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
