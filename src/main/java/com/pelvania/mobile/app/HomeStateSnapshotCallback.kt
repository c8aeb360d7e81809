/*
 * Saves each received home state as the shared snapshot, but only while the surface is active.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.home.HomeUiState

private class HomeStateSnapshotCallback(
    private val isActiveSurface: Boolean,
    private val homeStateSnapshot: MutableState<HomeUiState?>
) : (HomeUiState) -> Unit {
    override fun invoke(state: HomeUiState) {
        // On an inactive surface the incoming state is dropped and the previous snapshot stays.
        if (isActiveSurface) {
            homeStateSnapshot.value = state
        }
    }
}
