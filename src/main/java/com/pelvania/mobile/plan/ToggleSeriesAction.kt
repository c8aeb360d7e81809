/*
 * Adapts toggleSeries into a no-argument callback by binding one series code, the selected-code
 * set and the series CSV state.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import java.util.LinkedHashSet

internal class ToggleSeriesAction(
    private val code: String,
    private val selectedSeriesCodes: LinkedHashSet<String>,
    private val seriesCodesCsv: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleSeries(selectedSeriesCodes, seriesCodesCsv, code)
    }
}
