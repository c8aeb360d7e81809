/*
 * Emits one dropdown row per action key, in list order. Each row is labelled by MenuItemLabel, and
 * tapping it closes both menus and then runs that action through DismissAndRun.
 */
package com.pelvania.mobile.chat

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvania.mobile.app.ListenBondColors

@Composable
internal fun MessageMenuItems(
    overflowActions: List<MessageMenuActionKey>,
    overflowExpanded: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
    runAction: (MessageMenuActionKey) -> Unit,
    colors: ListenBondColors,
) {
    for (key in overflowActions) {
        // Keyed on all four inputs, so the click lambda is rebuilt only when the state, a callback
        // or the key changes.
        val dismissAndRun = remember(overflowExpanded, onDismissRequest, runAction, key) {
            { DismissAndRun(onDismissRequest, runAction, key, overflowExpanded) }
        }
        DropdownMenuItem(
            text = { MenuItemLabel(key, colors) },
            onClick = dismissAndRun,
        )
    }
}
