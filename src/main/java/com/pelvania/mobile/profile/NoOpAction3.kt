/*
 * Singleton no-argument function value that does nothing and returns Unit.
 */
package com.pelvania.mobile.profile

internal object NoOpAction3 : () -> Unit {
    override fun invoke() = Unit
}
