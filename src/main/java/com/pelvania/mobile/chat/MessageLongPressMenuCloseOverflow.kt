/*
 * Close callback that collapses the long-press menu overflow by writing false to the shared
 * expanded state.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

private class MessageLongPressMenuCloseOverflow(
    private val overflowExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overflowExpanded.value = false
    }
}
