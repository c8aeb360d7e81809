/*
 * Declares the suspend calls for Companion Probe threads, candidates, sends, turns and reflection
 * sessions. Every create, send, act, open and resend call takes an idempotencyKey, while the get
 * and list calls take none. Only getSendIntent, getCandidate and resendSendIntent have default
 * bodies, and each of those throws UnsupportedOperationException. An implementation may therefore
 * leave them out, and callers must be ready for that exception.
 */
package com.pelvania.mobile.companionprobe

interface CompanionProbeDataSource {
    /**
     * status, limit and cursor default to null, so a caller may pass spaceId alone.
     */
    suspend fun listThreads(
        spaceId: String,
        status: CompanionProbeThreadStatus? = null,
        limit: Int? = null,
        cursor: String? = null,
    ): CompanionProbeThreadPage

    suspend fun getThread(probeThreadId: String): CompanionProbeThreadDetail

    suspend fun createCandidate(
        spaceId: String,
        body: String,
        idempotencyKey: String,
    ): CompanionProbeCandidateResponse

    suspend fun createReplyCandidate(
        probeThreadId: String,
        body: String,
        idempotencyKey: String,
    ): CompanionProbeCandidateResponse

    suspend fun sendCandidate(
        candidateId: String,
        idempotencyKey: String,
    ): CompanionProbeSendResponse

    suspend fun getSendIntent(sendIntentId: String): CompanionProbeSendIntentViewResponse =
        throw UnsupportedOperationException("Companion Probe SendIntent reconciliation is unavailable.")

    suspend fun getCandidate(candidateId: String): CompanionProbeCandidateViewResponse =
        throw UnsupportedOperationException("Companion Probe candidate recovery is unavailable.")

    /**
     * Unlike the other two defaulted calls, this one also takes an idempotencyKey.
     */
    suspend fun resendSendIntent(
        sendIntentId: String,
        idempotencyKey: String,
    ): CompanionProbeSendResponse =
        throw UnsupportedOperationException("Companion Probe SendIntent resend is unavailable.")

    suspend fun actOnTurn(
        probeThreadId: String,
        probeTurnId: String,
        action: CompanionProbeTurnAction,
        idempotencyKey: String,
    ): CompanionProbeTurnActionResponse

    suspend fun openTurn(
        probeThreadId: String,
        probeTurnId: String,
        idempotencyKey: String,
    ): CompanionProbeTurnOpenResponse

    suspend fun openReflectionSession(
        probeThreadId: String,
        idempotencyKey: String,
    ): CompanionProbeReflectionSessionResponse

    suspend fun getReflectionSession(probeThreadId: String): CompanionProbeReflectionSessionResponse

    /**
     * Here cursor comes before limit, the reverse of listThreads, so positional arguments do not
     * carry over between the two calls.
     */
    suspend fun getReflectionTimeline(
        probeThreadId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): CompanionProbeReflectionTimelineResponse

    suspend fun sendReflectionMessage(
        probeThreadId: String,
        text: String,
        idempotencyKey: String,
    ): CompanionProbeReflectionMessageResponse
}
