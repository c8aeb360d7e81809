/*
 * Each call creates a new Compose boolean state whose initial value is false.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CaptionFailureDismissedState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
