/*
 * Turns a Compose boolean state into a callback, and each call overwrites the stored flag with its
 * argument.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class ChatBackGestureEnabledSetter(
    private val chatBackGestureEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        chatBackGestureEnabled.value = enabled
    }
}
