/*
 * Creates a fresh Compose state for the later-action error text, starting null.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object LaterActionErrorInit : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
