/*
 * Clears both the rarity and series CSV filter states to empty strings whenever it is invoked as a
 * no-argument callback.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ClearAllFiltersAction(
    private val rarityNamesCsv: MutableState<String>,
    private val seriesCodesCsv: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        rarityNamesCsv.value = ""
        seriesCodesCsv.value = ""
    }
}
