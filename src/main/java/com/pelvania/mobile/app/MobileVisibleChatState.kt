/*
 * Snapshot of one thread's visibility and its rendered message ids; the defaults mean no thread,
 * hidden and nothing rendered.
 */
package com.pelvania.mobile.app

data class MobileVisibleChatState(
    val threadId: String? = null,
    val visible: Boolean = false,
    val renderedMessageIds: Set<String> = emptySet(),
)
