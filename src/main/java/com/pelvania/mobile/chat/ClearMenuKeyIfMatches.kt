/*
 * Closes one message's menu, but only if that menu is still the open one.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class ClearMenuKeyIfMatches(
    private val messageMenuKey: String,
    private val expandedMessageMenuKey: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // If the state holds a different key, another message's menu is open, and it is left
        // untouched.
        if (expandedMessageMenuKey.value == messageMenuKey) expandedMessageMenuKey.value = null
    }
}
