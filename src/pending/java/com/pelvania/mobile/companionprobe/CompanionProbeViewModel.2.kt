package com.pelvania.mobile.companionprobe

private suspend fun CompanionProbeViewModel.sendInitialCandidate(
    existingCandidate: CompanionProbeCandidate?,
    draftBody: String,
    spaceId: String,
    generation: Long,
) {
    // A candidate is created only when none exists or the normalized bodies differ; otherwise the
    // existing one is sent without a create call.
    val candidate = if (
        existingCandidate == null ||
        normalizeCompanionProbeBody(existingCandidate.body) != normalizeCompanionProbeBody(draftBody)
    ) {
        val idemKey = idempotencyKey(
            "candidate-create",
            "$spaceId|$draftBody",
        )
        val response = repository.createCandidate(
            spaceId,
            draftBody,
            idemKey,
        )
        // The server may answer with a thread already active for this space; that thread is opened
        // and nothing is sent.
        if (response.resolution == CompanionProbeCandidateResolution.ACTIVE_THREAD_RESOLVED) {
            val threadId = response.thread?.id
                ?: error("服务端未返回已存在的探探线程。")
            loadThreadInternal(
                requestGeneration = generation,
                activeSpaceId = spaceId,
                threadId = threadId,
                showMigrationMessage = false,
                repairUnackedSeedAfterReflection = false,
            )
            clearIdempotencyKey("candidate-create", "$spaceId|$draftBody")
            return
        }
        // A draft that replaces an existing candidate drops its key before the candidate is checked.
        if (existingCandidate != null) {
            clearIdempotencyKey("candidate-create", "$spaceId|$draftBody")
        }
        response.candidate ?: error("服务端未返回探探候选。")
    } else {
        existingCandidate
    }
    // Reached only once a candidate is in hand; if the create call or a missing candidate throws,
    // the key is kept.
    clearIdempotencyKey("candidate-create", "$spaceId|$draftBody")
    _state.value = _state.value.copy(
        candidate = candidate,
        draftBody = candidate.body,
        canFreshSaveCandidate = false,
    )

    val pendingKey = preparePendingSend(candidate, spaceId, null)
    val outcome = try {
        sendCandidateWithRecovery(pendingKey)
    } catch (error: Throwable) {
        // The failure is recorded against the pending send before it is rethrown.
        recordPendingSendFailure(pendingKey, error)
        throw error
    }
    if (!handleSendResponse(pendingKey, outcome)) {
        // Retry and fresh save are offered as exclusive choices.
        _state.value = _state.value.copy(
            canRetryCandidateSend = isRetryableSend(outcome),
            canFreshSaveCandidate = !isRetryableSend(outcome),
            errorMessage = null,
            feedback = sendFailureMessage(outcome),
        )
        return
    }
    val thread = outcome.thread
    if (thread != null) {
        loadThreadInternal(
            requestGeneration = generation,
            activeSpaceId = spaceId,
            threadId = thread.id,
            showMigrationMessage = false,
            repairUnackedSeedAfterReflection = false,
        )
    } else {
        _state.value = _state.value.copy(
            canRetryCandidateSend = false,
            errorMessage = null,
            feedback = "探探已发送，稍后会显示在这里。",
        )
    }
}
