/*
 * A singleton (Long) -> Unit function that ignores its argument and does nothing.
 */
package com.pelvania.mobile.swipeback

internal object SwipeBackComposeHostLambda5 : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
