/*
 * Each call creates a new Compose boolean state that starts as false.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CalendarVisibleState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
