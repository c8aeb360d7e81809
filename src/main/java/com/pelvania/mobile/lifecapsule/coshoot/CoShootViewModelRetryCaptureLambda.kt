/*
 * A private no-argument callback whose invocation does nothing and returns Unit.
 */
package com.pelvania.mobile.lifecapsule.coshoot

private object CoShootViewModelRetryCaptureLambda : () -> Unit {
    override fun invoke() = Unit
}
