/*
 * A Boolean callback that ignores its argument and does nothing when invoked.
 */
package com.pelvania.mobile.chat

private object SimpleHeaderBooleanLambda : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
