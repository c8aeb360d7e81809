/*
 * Opens the menu by setting its expanded state to true, but only on an active surface. On an
 * inactive one, clicks leave the state unchanged.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal class CoReadingModernOpenMenuAction(
    private val isActiveSurface: Boolean,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (isActiveSurface) {
            menuExpanded.value = true
        }
    }
}
