/*
 * Maps a route request onto the data source: a known action sends an invitation decision or a
 * termination request or decision, otherwise a present id loads that invitation or termination,
 * and a dual-mode request loads the task, whose result is not kept. Any non-empty action, known or
 * not, is followed by an awaited refresh.
 */
package com.pelvania.mobile.plan

internal suspend fun PelvaniaContractViewModel.handleRouteRequest(
    action: String,
    invitationId: String?,
    taskId: String?,
    terminationRequestId: String?,
    request: PelvaniaContractRouteRequest,
) {
    // Branches are tried top to bottom, so with an empty action and both ids set, only the
    // invitation is loaded.
    when {
        action == "contract_accept_invitation" -> rememberInvitation(dataSource.decideDuoInvitation(invitationId.requireNotBlank("invitationId"), "accept"))
        action == "contract_reject_invitation" -> rememberInvitation(dataSource.decideDuoInvitation(invitationId.requireNotBlank("invitationId"), "reject"))
        action == "contract_request_termination" -> rememberTermination(dataSource.requestDuoTermination(taskId.requireNotBlank("taskId")))
        action == "contract_confirm_termination" -> rememberTermination(dataSource.decideDuoTermination(terminationRequestId.requireNotBlank("terminationRequestId"), "confirm"))
        action == "contract_cancel_termination" -> rememberTermination(dataSource.decideDuoTermination(terminationRequestId.requireNotBlank("terminationRequestId"), "cancel"))
        invitationId != null -> rememberInvitation(dataSource.getDuoInvitation(invitationId))
        terminationRequestId != null -> rememberTermination(dataSource.getDuoTermination(terminationRequestId))
        request.participantMode == PelvaniaContractParticipantMode.DUAL -> dataSource.getDuoTask(taskId.requireNotBlank("taskId"))
        else -> Unit
    }
    if (action.isNotEmpty()) {
        // 执行过动作后刷新契约详情。
        refresh().join()
    }
}

/**
 * Trims first, so null or "  " throws IllegalArgumentException naming the field, and the trimmed
 * id is what gets sent.
 */
private fun String?.requireNotBlank(label: String): String =
    this?.trim()?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("$label is required")
