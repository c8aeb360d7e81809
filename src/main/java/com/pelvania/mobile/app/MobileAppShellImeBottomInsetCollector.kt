/*
 * Writes each emitted IME inset into the shared state and derives keyboard visibility from that
 * same value.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.FlowCollector

internal class MobileAppShellImeBottomInsetCollector(
    private val state: MobileShellImeState,
) : FlowCollector<Dp> {
    override suspend fun emit(value: Dp) {
        state.bottomInset.value = value
        // Any inset above 0.dp counts as visible, and exactly 0.dp counts as hidden.
        state.visible.value = value > 0.dp
    }
}
