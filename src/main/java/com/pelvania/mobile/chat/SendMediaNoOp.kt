/*
 * Thread-state callback for media sends that ignores every state given.
 */
package com.pelvania.mobile.chat

private object SendMediaNoOp : (ChatThreadState) -> Unit {
    override fun invoke(state: ChatThreadState) = Unit
}
