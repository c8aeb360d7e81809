/*
 * Creates a fresh Compose state for the sending flag, starting false.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SendingInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
