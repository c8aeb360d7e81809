/*
 * Singleton no-argument function value; each call simply returns Unit and changes nothing.
 */
package com.pelvania.mobile.profile

internal object NoOpAction8 : () -> Unit {
    override fun invoke() = Unit
}
