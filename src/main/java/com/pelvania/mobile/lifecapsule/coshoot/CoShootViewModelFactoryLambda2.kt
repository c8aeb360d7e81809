/*
 * A private no-argument function object that always returns null.
 */
package com.pelvania.mobile.lifecapsule.coshoot

private object CoShootViewModelFactoryLambda2 : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
