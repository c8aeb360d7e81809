/*
 * Runs a contract command, records what it returns, refreshes, then clears commandInFlight and
 * shows the success message.
 */
package com.pelvania.mobile.plan

// 先把命令返回的邀请与解约请求写入 UI 状态，再刷新。
private suspend fun PelvaniaContractViewModel.executeCommand(
    command: suspend () -> PelvaniaContractCommandResult,
    successMessage: String,
) {
    val result = command()
    // A null invitation leaves the stored one in place rather than clearing it.
    result.invitation?.let { invitation ->
        _state.value = _state.value.copy(activeInvitation = invitation)
    }
    result.terminationRequest?.let { termination ->
        _state.value = _state.value.copy(terminationRequest = termination)
    }
    // 等待 refresh 完成后再报告成功。
    refresh().join()
    _state.value = _state.value.copy(commandInFlight = false, feedbackMessage = successMessage)
}
