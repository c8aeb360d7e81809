/*
 * Opens the menu by setting the shared expanded state that HideMenuAction and the menu item clear.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuExpanded.value = true
    }
}
