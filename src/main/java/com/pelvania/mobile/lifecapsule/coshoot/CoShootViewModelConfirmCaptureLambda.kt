/*
 * A private no-argument callback whose invocation does nothing and returns Unit.
 */
package com.pelvania.mobile.lifecapsule.coshoot

private object CoShootViewModelConfirmCaptureLambda : () -> Unit {
    override fun invoke() = Unit
}
