/*
 * Stores each edited display name string into the shared state unchanged.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class DisplayNameChangeHandler(
    private val displayName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        displayName.value = it
    }
}
