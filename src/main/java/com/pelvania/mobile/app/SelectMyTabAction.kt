/*
 * Selects the MY tab with no conversation mode through the State's current tab selector and drops
 * its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode

private class SelectMyTabAction(
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestSelectTab.value(MobileAppTab.MY, null)
    }
}
