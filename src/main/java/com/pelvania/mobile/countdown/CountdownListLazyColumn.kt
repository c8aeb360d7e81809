/*
 * Builds the lazy list for the countdown screen from one state snapshot. A filter row always comes
 * first, followed by exactly one of these: a loading spinner, an empty-state item, or one row per
 * event. Open, delete and create actions only run while isActiveSurface is true.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class CountdownListLazyColumn(
    private val stateDelegate: State<CountdownUiState>,
    private val isActiveSurface: Boolean,
    private val viewModel: CountdownViewModel,
    private val onCreateCountdown: () -> Unit,
    private val onOpenCountdownDetail: (Long) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        val lazyColumn: LazyListScope = p1
        lazyColumn.item(key = "filters") {
            CountdownListFilterItem(
                state = stateDelegate,
                isActiveSurface = isActiveSurface,
                viewModel = viewModel,
            )
        }
        when {
            // Loading takes priority over events. While isLoading is true, no event rows are
            // emitted, even if events is non-empty.
            stateDelegate.value.isLoading -> {
                lazyColumn.item(key = "loading") {
                    CircularProgressIndicator()
                }
            }

            stateDelegate.value.events.isEmpty() -> {
                lazyColumn.item(key = "empty") {
                    // Remembered on both inputs, so the create action is rebuilt only when the
                    // surface flag or the callback changes.
                    val onCreate = remember(isActiveSurface, onCreateCountdown) {
                        CountdownListEmptyCreateAction(isActiveSurface, onCreateCountdown)
                    }
                    CountdownListEmptyState(onCreate)
                }
            }

            else -> {
                val events = stateDelegate.value.events
                // Row keys are event ids, so ids must be unique within the list. Duplicate keys
                // make the lazy list throw.
                lazyColumn.items(
                    count = events.size,
                    key = { index -> events[index].event.id },
                    contentType = { null },
                ) { index ->
                    val presentation = events[index]
                    // Each row's callbacks capture that row's event id.
                    CountdownListItem(
                        presentation,
                        onOpen = {
                            if (isActiveSurface) onOpenCountdownDetail(presentation.event.id)
                        },
                        onDelete = {
                            if (isActiveSurface) viewModel.deleteEvent(presentation.event.id)
                        },
                    )
                }
            }
        }
    }
}
