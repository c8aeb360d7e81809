/*
 * A zero-argument callback that performs no work and always yields null.
 */
package com.pelvania.mobile.call

internal object NoOpVoidFunction : () -> Void? {
    override fun invoke(): Void? = null
}
