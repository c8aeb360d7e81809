/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.pelvania.mobile.chat

private object ConversationSwitcherHeaderNoOp : () -> Unit {
    override fun invoke() = Unit
}
