/*
 * Like AiHeaderNoOpAction, a second stateless callback that does nothing.
 */
package com.pelvania.mobile.chat

internal object AiHeaderNoOpActionSecond : () -> Unit {
    override fun invoke() = Unit
}
