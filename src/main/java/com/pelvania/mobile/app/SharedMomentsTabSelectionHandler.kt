/*
 * Stores the tab selected in the Shared Moments chrome only while this surface is active;
 * selections from an inactive surface are dropped.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class SharedMomentsTabSelectionHandler(
    private val isActiveSurface: Boolean,
    private val sharedMomentsActiveTabDelegate: MutableState<SharedMomentsChromeTab>
) : (SharedMomentsChromeTab) -> Unit {
    override fun invoke(tab: SharedMomentsChromeTab) {
        if (isActiveSurface) {
            sharedMomentsActiveTabDelegate.value = tab
        }
    }
}
