package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Always adds exactly one carousel row, even with no active tasks. The tasks pass through
 * pelvaniaContractHomeTasks first.
 */
internal fun PelvaniaContractHomeTasksItem(
    state: PelvaniaContractUiState,
    serverClock: PelvaniaContractServerClock,
    onOpenDiscover: () -> Unit,
    onOpenTask: (String) -> Unit,
    onOpenDraw: (String) -> Unit,
): LazyListScope.() -> Unit =
    {
        item {
            ContractTaskCarousel(
                tasks = pelvaniaContractHomeTasks(state.snapshot.activeTasks),
                serverClock = serverClock,
                onOpenDiscover = onOpenDiscover,
                onOpenTask = onOpenTask,
                onOpenDraw = onOpenDraw,
            )
        }
    }
