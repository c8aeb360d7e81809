/*
 * Returns a new Compose boolean state, starting as false, each time it is invoked.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object MenuVisibleState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
