/*
 * Renders a horizontally scrolling row of series filter chips inside a lazy list item: an "all
 * series" chip that empties seriesCodesCsv, then one chip for each (code, label) pair in
 * seriesOptions. Chip selection is read from selectedSeriesCodes, and each series chip toggles its
 * code through ToggleSeriesAction.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing
import java.util.LinkedHashSet

internal class PelvaniaContractSeriesRow(
    private val selectedSeriesCodes: LinkedHashSet<String>,
    private val seriesCodesCsv: MutableState<String>,
    private val seriesOptions: List<Pair<String, String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) {
            // "All series" chip is selected while no series filter is set.
            val clearAction = remember(seriesCodesCsv) { ClearSeriesFilterAction(seriesCodesCsv) }
            ContractFilter("全部系列", selectedSeriesCodes.isEmpty(), clearAction)
            // Chips keep the order of seriesOptions. Only the label is shown, while the code is
            // what gets matched against the selected set, and a new toggle action is made for each
            // option on every recomposition.
            seriesOptions.forEach { (code, label) ->
                ContractFilter(label, code in selectedSeriesCodes, ToggleSeriesAction(code, selectedSeriesCodes, seriesCodesCsv))
            }
        }
    }
}
