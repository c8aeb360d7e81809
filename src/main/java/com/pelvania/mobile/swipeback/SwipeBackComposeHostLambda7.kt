/*
 * A singleton (Any) -> Unit function that ignores its argument and does nothing.
 */
package com.pelvania.mobile.swipeback

internal object SwipeBackComposeHostLambda7 : (Any) -> Unit {
    override fun invoke(it: Any) {}
}
