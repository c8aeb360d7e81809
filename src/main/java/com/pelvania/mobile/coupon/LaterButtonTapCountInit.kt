/*
 * Creates a fresh Compose integer state for the later-button tap count, starting at zero.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object LaterButtonTapCountInit : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
