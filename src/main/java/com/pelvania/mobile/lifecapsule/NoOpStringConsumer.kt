/*
 * A String callback that ignores its value, for callers needing none.
 */
package com.pelvania.mobile.lifecapsule

private object NoOpStringConsumer : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
