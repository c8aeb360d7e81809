/*
 * Asks for a refresh of a thread and optional message, carrying an awaitable Boolean result.
 */
package com.pelvania.mobile.app

import kotlinx.coroutines.CompletableDeferred

data class MobileVisibleChatRefreshRequest(
    val threadId: String,
    val messageId: String?,
    val completion: CompletableDeferred<Boolean>,
)
