/*
 * Void has no instances, so null is the only value this can return.
 */
package com.pelvania.mobile.chat

private object NullVoidFunctionA : () -> Void? {
    override fun invoke(): Void? = null
}
