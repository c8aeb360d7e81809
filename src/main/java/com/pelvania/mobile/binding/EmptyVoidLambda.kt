/*
 * A no-argument function object whose every call returns a null Void.
 */
package com.pelvania.mobile.binding

private object EmptyVoidLambda : () -> Void? {
    override fun invoke(): Void? = null
}
