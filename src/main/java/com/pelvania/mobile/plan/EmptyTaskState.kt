/*
 * Shows the empty-state card for the task list. Its wording depends on whether the task catalog
 * itself is empty or has entries that the filters hide. A clear-filter action is offered only
 * while a filter is selected.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EmptyTaskState(
    private val selection: PelvaniaContractFilterSelection,
    private val state: PelvaniaContractUiState,
    private val planKindState: MutableState<String?>,
    private val participantModeState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A filter counts as set when either selection field is non-null.
        val hasFilter = selection.planKind != null || selection.participantMode != null
        ContractEmptyStateCard(
            title = if (state.snapshot.taskCatalog.isEmpty()) "暂时没有可领取的任务" else "没有符合条件的任务",
            message = if (state.snapshot.taskCatalog.isEmpty()) {
                "新的契约准备好后，会出现在这里。"
            } else {
                "换个筛选条件，或清除筛选看看。"
            },
            actionLabel = if (hasFilter) "清除筛选" else null,
            onAction = if (hasFilter) {
                // Keyed on both states, so recompositions reuse the same action instance until a
                // state object changes.
                remember(planKindState, participantModeState) {
                    ClearFilterAction(planKindState, participantModeState)
                }
            } else {
                null
            },
        )
    }

}
