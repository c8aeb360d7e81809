/*
 * Singleton no-argument function value whose call has no effect, yielding Unit.
 */
package com.pelvania.mobile.profile

internal object NoOpAction4 : () -> Unit {
    override fun invoke() = Unit
}
