/*
 * A stateless callback that ignores its call and returns Unit.
 */
package com.pelvania.mobile.chat

internal object AiHeaderNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
