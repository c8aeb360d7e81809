/*
 * Supplier typed as nullable Void that returns null on every invoke.
 */
package com.pelvania.mobile.call

private object NullVoidProvider : () -> Void? {
    override fun invoke(): Void? = null
}
