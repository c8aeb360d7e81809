/*
 * Callback that first sets the shared menu state to collapsed, then runs the supplied toggle.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class AiHeaderToggleAutoRead(
    private val onToggleAutoReadReplies: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onToggleAutoReadReplies()
    }
}
