/*
 * Shows the shared toggle as a switch row. Its label depends on counterpartyGender, which may be
 * null, and its supporting text follows the current isShared value.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Shared toggle.
 */
@Composable
internal fun SharedItem(
    counterpartyGender: String?,
    latestSurfaceActive: State<Boolean>,
    isShared: androidx.compose.runtime.MutableState<Boolean>,
) {
                            CountdownSwitchRow(
                                label = countdownShareTargetTitle(counterpartyGender),
                                checked = isShared.value,
                                onCheckedChange = remember(latestSurfaceActive, isShared) {
                                    SharedChanged(latestSurfaceActive, isShared)
                                },
                                supportingText = if (isShared.value) "双人" else "单人",
                            )
}
