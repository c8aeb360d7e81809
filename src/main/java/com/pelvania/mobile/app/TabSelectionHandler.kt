/*
 * Selects a tab with no conversation mode, using the selector the State currently holds and
 * dropping its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode

internal class TabSelectionHandler(
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>
) : Function1<MobileAppTab, Unit> {
    override fun invoke(tab: MobileAppTab) {
        latestSelectTab.value.invoke(tab, null)
    }
}
