/*
 * Adapts a flow of IME inset pixels into a flow of Dp, converting each value with the given
 * density as it arrives.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MobileAppShellImeDpFlow(
    private val source: Flow<Int>,
    private val density: Density,
) : Flow<Dp> {
    // Converts IME inset pixels to Dp.
    override suspend fun collect(collector: FlowCollector<Dp>) {
        // Each value is converted and emitted before the next is collected, so 84 px at density
        // 2.625 becomes 32.dp.
        source.collect { pixels -> collector.emit(with(density) { pixels.toDp() }) }
    }
}
