/*
 * A singleton predicate that accepts every value, null included, by always returning true.
 */
package com.pelvania.mobile.swipeback

internal object SwipeBackComposeHostLambda8 : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = true
}
