/*
 * Supplies a Compose integer state starting at 0, and returns a new, unshared state on each
 * invoke.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object JournalEntryRequestInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
