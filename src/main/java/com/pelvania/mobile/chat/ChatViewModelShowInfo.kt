/*
 * Shows trimmed info text. A blank message becomes null, which clears the info line, and any error
 * is dropped.
 */
package com.pelvania.mobile.chat

/** 显示信息提示，同时清除错误提示。 */
fun ChatViewModel.chatViewModelShowInfoOriginal(message: String) {
    val normalizedMessage = message.trim().takeIf { it.isNotEmpty() }
    updateChatState { latestState ->
        latestState.copy(infoMessage = normalizedMessage, errorMessage = null)
    }
}
