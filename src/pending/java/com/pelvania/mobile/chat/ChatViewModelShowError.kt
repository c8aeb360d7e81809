package com.pelvania.mobile.chat

/** 显示错误提示，同时清除信息提示。 */
fun ChatViewModel.chatViewModelShowErrorOriginal(message: String) {
    // Normalized once, outside the update lambda.
    val normalizedMessage = normalizeChatErrorMessage(message)
    updateChatState { latestState ->
        latestState.copy(infoMessage = null, errorMessage = normalizedMessage)
    }
}
