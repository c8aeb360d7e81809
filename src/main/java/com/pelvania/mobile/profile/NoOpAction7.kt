/*
 * Singleton no-argument function value that does nothing when invoked, returning Unit.
 */
package com.pelvania.mobile.profile

internal object NoOpAction7 : () -> Unit {
    override fun invoke() = Unit
}
