/*
 * A singleton no-argument function whose call does nothing and returns Unit.
 */
package com.pelvania.mobile.auth

private object NoOpLambda : () -> Unit {
    override operator fun invoke() = Unit
}
