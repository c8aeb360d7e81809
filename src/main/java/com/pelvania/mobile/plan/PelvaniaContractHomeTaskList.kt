/*
 * Draws a titled column of the tasks that pelvaniaContractHomeTasks returns from the snapshot's
 * activeTasks. If that list is empty, a hint asking the user to claim a task is shown instead.
 * Each item receives the shared clock and three small action objects. Each object binds its item's
 * task to one of the caller's id callbacks, so a callback receives only the task id.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

internal data class PelvaniaContractHomeTaskList(
    val colors: ListenBondColors,
    val state: PelvaniaContractUiState,
    val clock: PelvaniaContractServerClock,
    val onOpenDraw: (String) -> Unit,
    val onAbandonTask: (String) -> Unit,
    val onRequestTermination: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = ListenBondSpacing.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "全部进行中任务",
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The emptiness check runs on the returned list, not on activeTasks directly.
            val tasks = pelvaniaContractHomeTasks(state.snapshot.activeTasks)
            if (tasks.isEmpty()) {
                Text(
                    text = "还没有正在进行中的任务，请先去领取吧",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Fresh action objects are built for every task on each recomposition. Each one
                // captures its own task, so a button reports the id of the row it was built for.
                tasks.forEach { task ->
                    ContractTaskListItem(
                        task = task,
                        clock = clock,
                        onOpenDraw = PelvaniaContractHomeDrawAction(onOpenDraw, task),
                        onAbandonTask = PelvaniaContractHomeAbandonAction(onAbandonTask, task),
                        onRequestTermination = PelvaniaContractHomeTerminateAction(onRequestTermination, task),
                    )
                }
            }
        }
    }
}
