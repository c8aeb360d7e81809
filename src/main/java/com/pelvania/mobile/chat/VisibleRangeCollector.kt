/*
 * Flow collector that turns each visible index range into media prefetch targets, using the
 * display rows current at emission, and forwards them downstream.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleRangeCollector(
    private val collector: FlowCollector<List<ChatMediaVisualPrefetchTarget>>,
    private val latestDisplayRows: State<List<PairChatDisplayRow>>,
) : FlowCollector<Pair<Int, Int>?> {
    override suspend fun emit(value: Pair<Int, Int>?) {
        // A null range becomes an empty list, so downstream still receives an emission with no
        // targets.
        val targets = value?.let { (firstVisibleIndex, lastVisibleIndex) ->
            buildVisibleChatMediaPrefetchTargets(
                displayRows = latestDisplayRows.value,
                firstVisibleIndex = firstVisibleIndex,
                lastVisibleIndex = lastVisibleIndex,
            )
        }.orEmpty()
        collector.emit(targets)
    }
}
