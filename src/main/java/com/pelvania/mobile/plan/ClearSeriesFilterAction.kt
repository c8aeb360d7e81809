/*
 * Empties the series CSV state when invoked, leaving any rarity filter untouched.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ClearSeriesFilterAction(
    private val seriesCodesCsv: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        seriesCodesCsv.value = ""
    }
}
