/*
 * Toggles the co-shoot view between day and month through the view model.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewMode
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

/**
 * The active flag is fixed at construction, but the UI state is read from its State on each call,
 * so the toggle follows the current mode.
 */
internal class SharedMomentsViewModeToggleAction(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
    private val coShootState: State<CoShootUiState>,
) : () -> Unit {
    override fun invoke() {
        if (coShootInteractionActive) {
            coShootViewModel.selectViewMode(
                if (coShootState.value.viewMode == CoShootViewMode.DAY) {
                    CoShootViewMode.MONTH
                } else {
                    CoShootViewMode.DAY
                },
            )
        }
    }
}
