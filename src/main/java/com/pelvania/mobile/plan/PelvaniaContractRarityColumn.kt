/*
 * Renders a labelled, horizontally scrolling row of rarity filter chips inside a lazy list item.
 * The first chip clears the rarity filter, and each PelvaniaContractRarity entry then gets a chip
 * that toggles it. Which chips are selected is read from selectedRarityNames, while clicks go
 * through actions that write rarityNamesCsv.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import java.util.LinkedHashSet

/**
 * Keeps the selected-name set and the CSV state for the whole column; Content needs a
 * LazyItemScope receiver, so it is called from within a lazy list item.
 */
internal class PelvaniaContractRarityColumn(
    private val colors: ListenBondColors,
    private val selectedRarityNames: LinkedHashSet<String>,
    private val rarityNamesCsv: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
            Text("稀有度", color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
            // The scroll state is remembered, so the chip row keeps its horizontal offset across
            // recompositions.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                // "All" chip is selected while no rarity filter is set.
                val clearAction = remember(rarityNamesCsv) { PelvaniaContractPackClearAction(rarityNamesCsv) }
                ContractFilter("全部", selectedRarityNames.isEmpty(), clearAction)
                // Chips follow the enum's declaration order. A chip is selected when the enum
                // constant's name, not its display name, is in the set, and a new toggle action is
                // built for every chip on each recomposition.
                PelvaniaContractRarity.entries.forEach { rarity ->
                    ContractFilter(
                        rarity.displayName(),
                        rarity.name in selectedRarityNames,
                        PelvaniaContractPackToggleAction(rarity, selectedRarityNames, rarityNamesCsv),
                    )
                }
            }
        }
    }
}
