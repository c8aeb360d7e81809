package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

// Closes the overflow menu and the long-press menu before running the chosen action.
internal fun DismissAndRun(
    onDismissRequest: () -> Unit,
    runAction: (MessageMenuActionKey) -> Unit,
    overflowAction: MessageMenuActionKey,
    overflowExpanded: MutableState<Boolean>,
) {
    // Both menus are told to close before runAction, so the action follows the dismissal.
    overflowExpanded.value = false
    onDismissRequest()
    runAction(overflowAction)
}
