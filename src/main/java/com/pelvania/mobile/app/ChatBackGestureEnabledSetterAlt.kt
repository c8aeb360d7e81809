/*
 * Works like ChatBackGestureEnabledSetter: invoking it writes the given flag into the Compose
 * state it holds.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class ChatBackGestureEnabledSetterAlt(
    private val chatBackGestureEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        chatBackGestureEnabled.value = enabled
    }
}
