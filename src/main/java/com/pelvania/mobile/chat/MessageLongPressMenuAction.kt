/*
 * Click handler for one long-press menu entry. MORE only expands the overflow through the shared
 * state and leaves the menu open. Any other key dismisses the menu and then runs its action.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

class MessageLongPressMenuAction(
    private val action: MessageMenuActionKey,
    private val onDismissRequest: () -> Unit,
    private val runAction: (MessageMenuActionKey) -> Unit,
    private val overflowExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (action == MessageMenuActionKey.MORE) {
            overflowExpanded.value = true
        } else {
            onDismissRequest()
            runAction(action)
        }
    }
}
