/*
 * After a pair-thread mutation, silently refreshes the active thread whenever the chat surface is
 * still active, whether or not the mutation failed.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

internal class RefreshPairThreadAfterMutation(
    private val latestChatSurfaceActive: State<Boolean>,
    private val viewModel: ChatViewModel,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        if (latestChatSurfaceActive.value) {
            viewModel.refreshActiveThreadSilently(true)
        }
    }
}
