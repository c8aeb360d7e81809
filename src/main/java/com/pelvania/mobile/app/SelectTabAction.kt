/*
 * Adapts the current two-argument tab selector to a one-argument action, passing a null
 * conversation mode and dropping its result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode

@Suppress("FunctionName")
private fun SelectTabAction(
    latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
): (MobileAppTab) -> Unit = { tab ->
    latestSelectTab.value(tab, null)
}
