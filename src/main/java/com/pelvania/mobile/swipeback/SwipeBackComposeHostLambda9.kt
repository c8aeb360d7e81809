/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.pelvania.mobile.swipeback

internal object SwipeBackComposeHostLambda9 : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
