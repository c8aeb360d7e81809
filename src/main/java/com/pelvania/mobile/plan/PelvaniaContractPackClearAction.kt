package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

/**
 * Click handler for the clear control. Writing the state recomposes everything that reads it.
 */
class PelvaniaContractPackClearAction(
    val rarityNamesCsv: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // An empty CSV clears the rarity filter.
        rarityNamesCsv.value = ""
    }
}
