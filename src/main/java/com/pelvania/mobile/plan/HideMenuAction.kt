/*
 * Collapses the menu by clearing the shared expanded state that ShowMenuAction sets.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class HideMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuExpanded.value = false
    }
}
