/*
 * Selects the CHAT tab in PAIR conversation mode through the latest tab handler, dropping its
 * Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

import com.pelvania.mobile.chat.ChatConversationMode

internal class SelectChatTabAction(
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestSelectTab.value.invoke(MobileAppTab.CHAT, ChatConversationMode.PAIR)
    }
}
