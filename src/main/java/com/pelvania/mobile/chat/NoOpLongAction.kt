/*
 * A (Long) -> Unit that ignores its argument and does nothing.
 */
package com.pelvania.mobile.chat

private object NoOpLongAction : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
