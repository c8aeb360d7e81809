/*
 * Callback object taking no arguments; each invocation returns null and does nothing else.
 */
package com.pelvania.mobile.auth

private object NullCallback : () -> Void? {
    override fun invoke(): Void? = null
}
