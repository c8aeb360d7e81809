/*
 * Builds the per-index item lambda for the discover list. It looks up each template by position
 * and enables its create action from the in-flight flag, the slot counts and the template's own
 * fields.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The lambda reads items when it runs, so the count given to the list must not exceed items.size,
 * or the lookup throws.
 */
internal fun PelvaniaContractDiscoverItem(
    items: List<PelvaniaContractTaskTemplate>,
    commandInFlight: Boolean,
    state: PelvaniaContractUiState,
    onCreateTask: (PelvaniaContractTaskTemplate) -> Unit,
): (@Composable LazyItemScope.(Int) -> Unit) = { index ->
    val template = items[index]
    // 无进行中的指令、名额未满、可认领且没有待处理邀请时才允许创建
    val createEnabled =
        !commandInFlight &&
            state.snapshot.activeSlotCount < state.snapshot.activeSlotLimit &&
            template.availability == "claimable" &&
            template.pendingInvitationId == null
    ContractDiscoverItem(
        template = template,
        enabled = createEnabled,
        onCreateTask = CreateTaskAction(onCreateTask, template),
    )
}
