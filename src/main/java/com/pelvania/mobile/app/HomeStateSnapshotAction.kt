/*
 * Copies each new home UI state into a shared snapshot, but only while this surface is active.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.home.HomeUiState

private class HomeStateSnapshotAction(
    private val isActiveSurface: Boolean,
    private val homeStateSnapshot: MutableState<HomeUiState>,
) : (HomeUiState) -> Unit {
    override fun invoke(nextHomeState: HomeUiState) {
        // Updates from an inactive surface are ignored, so the snapshot keeps the last active
        // value.
        if (isActiveSurface) {
            homeStateSnapshot.value = nextHomeState
        }
    }
}
