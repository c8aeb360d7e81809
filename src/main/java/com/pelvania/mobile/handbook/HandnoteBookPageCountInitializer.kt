/*
 * Supplies a Compose integer state starting at 1, and returns a new, unshared state on each
 * invoke.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object HandnoteBookPageCountInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(1)
}
