/*
 * Singleton no-argument function value that returns Unit without any side effect.
 */
package com.pelvania.mobile.profile

internal object NoOpAction6 : () -> Unit {
    override fun invoke() = Unit
}
