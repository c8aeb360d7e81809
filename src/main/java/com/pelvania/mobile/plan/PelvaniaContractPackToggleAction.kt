/*
 * Invoking it passes option.name, the shared selected-name set and the CSV state to
 * PelvaniaContractPackSurfaceToggleRarity, which performs the update.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

class PelvaniaContractPackToggleAction(
    val option: PelvaniaContractRarity,
    val selectedRarityNames: LinkedHashSet<String>,
    val rarityNamesCsv: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        PelvaniaContractPackSurfaceToggleRarity(
            selectedRarityNames = selectedRarityNames,
            csvState = rarityNamesCsv,
            value = option.name,
        )
    }
}
