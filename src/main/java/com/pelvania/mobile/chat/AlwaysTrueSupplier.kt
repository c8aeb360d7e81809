/*
 * A shared no-argument predicate that answers true on every call.
 */
package com.pelvania.mobile.chat

internal object AlwaysTrueSupplier : () -> Boolean {
    override fun invoke(): Boolean = true
}
