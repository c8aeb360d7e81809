/*
 * A Float callback that ignores its value, for callers needing none.
 */
package com.pelvania.mobile.lifecapsule

private object NoOpFloatConsumer : (Float) -> Unit {
    override fun invoke(value: Float) {
    }
}
