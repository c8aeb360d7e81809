/*
 * Feeds back-gesture progress into the current container and turns the first accepted update into
 * a physical back transaction.
 */
package com.pelvania.mobile.swipeback

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Forwards back progress to the host; the first accepted update starts a physical back transaction.
internal class PhysicalBackHandoffCollector(
    private val physicalHandoffAccepted: Ref.BooleanRef,
    private val onPhysicalBackTransactionStartedState: State<() -> Long>,
    private val onSwipeBackGestureActiveChangedState: State<(Boolean) -> Unit>,
    private val hostRef: MutableState<SwipeBackComposeContainer?>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // With no host attached the event is dropped; progress is clamped first, so 1.3 becomes
        // 1.0 and -0.2 becomes 0.0.
        hostRef.value?.let { host ->
            val accepted = host.updateExternalBackProgress(value.progress.coerceIn(0f, 1f))
            // This collector sets the shared flag but never clears it, so later accepted updates
            // only forward progress.
            if (accepted && !physicalHandoffAccepted.element) {
                physicalHandoffAccepted.element = true
                // Reads hostRef again, so a host cleared meanwhile skips the begin call but still
                // marks the gesture active.
                hostRef.value?.beginPhysicalBackTransaction(onPhysicalBackTransactionStartedState.value())
                onSwipeBackGestureActiveChangedState.value(true)
            }
        }
    }
}
