/*
 * Creates a fresh Compose integer state for the later button's X value, starting at -1.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object LaterButtonXInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(-1)
}
