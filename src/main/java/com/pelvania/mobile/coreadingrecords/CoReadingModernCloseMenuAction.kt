/*
 * Collapses a menu by writing false into its shared expanded state, whatever value it held before.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal class CoReadingModernCloseMenuAction(
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
    }
}
