/*
 * Stores the received flag in the shared state that tracks whether the handbook back gesture is
 * enabled.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class RelationshipHandbookBackGestureCallback(
    private val relationshipHandbookBackGestureEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        relationshipHandbookBackGestureEnabled.value = enabled
    }
}
