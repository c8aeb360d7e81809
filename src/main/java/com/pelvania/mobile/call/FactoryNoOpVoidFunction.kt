/*
 * A zero-argument function that does nothing and always returns null.
 */
package com.pelvania.mobile.call

internal object FactoryNoOpVoidFunction : () -> Void? {
    override fun invoke(): Void? = null
}
