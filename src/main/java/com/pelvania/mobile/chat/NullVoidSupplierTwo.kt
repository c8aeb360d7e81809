/*
 * A second no-argument null supplier, behaving exactly like NullVoidSupplier.
 */
package com.pelvania.mobile.chat

internal object NullVoidSupplierTwo : () -> Void? {
    override fun invoke(): Void? = null
}
