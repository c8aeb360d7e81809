/*
 * Singleton no-argument function value; invoking it does nothing and returns Unit.
 */
package com.pelvania.mobile.profile

internal object NoOpAction5 : () -> Unit {
    override fun invoke() = Unit
}
