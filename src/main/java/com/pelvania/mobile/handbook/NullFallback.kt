/*
 * A no-argument function object that returns null on every call.
 */
package com.pelvania.mobile.handbook

private object NullFallback : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
