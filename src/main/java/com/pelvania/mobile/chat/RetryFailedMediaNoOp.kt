/*
 * Thread-state callback for media retries that ignores every state given.
 */
package com.pelvania.mobile.chat

private object RetryFailedMediaNoOp : (ChatThreadState) -> Unit {
    override fun invoke(state: ChatThreadState) = Unit
}
