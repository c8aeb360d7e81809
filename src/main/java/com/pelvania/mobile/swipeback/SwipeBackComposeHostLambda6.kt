/*
 * A singleton (Boolean) -> Unit function that ignores its argument and does nothing.
 */
package com.pelvania.mobile.swipeback

internal object SwipeBackComposeHostLambda6 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
