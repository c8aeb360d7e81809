/*
 * A no-argument supplier whose Void? result is null on every call.
 */
package com.pelvania.mobile.chat

internal object NullVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
