/*
 * Always returns null typed as a nullable Void, so it yields no value.
 */
package com.pelvania.mobile.plan

private object NullVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
