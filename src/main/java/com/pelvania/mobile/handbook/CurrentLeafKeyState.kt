/*
 * Factory that builds a new MutableState seeded with initialLeafKey on each call, so a caller that
 * needs one shared key must keep the first instance.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CurrentLeafKeyState(
    private val initialLeafKey: String
) : (() -> MutableState<String>) {
    override fun invoke(): MutableState<String> = mutableStateOf(initialLeafKey)
}
