/*
 * Fills a task's dropdown menu with a single destructive item. Its label and its action both
 * depend on whether the task is shared (DUAL) or solo. On click, it first collapses the menu
 * through the shared expanded state, then calls exactly one of the two callbacks.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ContractTaskMenuContent(
    private val menuExpanded: MutableState<Boolean>,
    private val task: PelvaniaContractTask,
    private val onRequestTermination: () -> Unit,
    private val onAbandonTask: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = {
                Text(
                    text = if (task.participantMode == PelvaniaContractParticipantMode.DUAL) "申请终止任务" else "放弃任务",
                    color = MaterialTheme.colorScheme.error,
                    softWrap = false,
                    maxLines = 1
                )
            },
            onClick = {
                menuExpanded.value = false
                // Shared tasks need a termination request; solo tasks are abandoned directly.
                if (task.participantMode == PelvaniaContractParticipantMode.DUAL) onRequestTermination() else onAbandonTask()
            }
        )
    }
}
