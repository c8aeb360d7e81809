/*
 * Lazy-list item that shows the empty-conversation hint, picking both the title and the detail
 * text by whether the state is busy.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EmptyConversationHintItem(
    state: ChatUiState,
) {
    EmptyConversationHint(
        title = if (state.busy) "正在找回你们刚刚的聊天" else "先从一句轻轻的话开始",
        detail = if (state.busy) {
            "稍等一下，最近的消息会重新回到这里。"
        } else {
            "把语音、图片、视频和通话入口都放回熟悉的位置，聊天就会自然很多。"
        },
    )
}
